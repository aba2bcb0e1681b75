/*
 * Accepts TCP clients for the host side of a Wi-Fi game and relays their traffic. start2 runs a
 * thread that binds the port, registers a receiver for Wi-Fi state broadcasts and then accepts
 * connections, wrapping each in a Session with its own thread and adding it to the shared clients
 * list. send broadcasts a packet to every session, and packets, disconnects and status changes are
 * forwarded to the owner's listener. stop clears running, closes the listening socket and closes
 * every session.
 */
package com.rentenix.bluetooth;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import app.net.ByteArrayPacket;

import com.rentenix.manager.GameActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public final class WifiServer implements WifiLink, Runnable {

	WifiServer(WifiController owner) {
		this.owner = owner;
		this.running = true;
		clients = new ArrayList();
	}
	
	WifiController owner;
	
	@Override
	public final void start2() {
		running = true;
		new Thread(this).start();
	}

	ArrayList clients;
	
	@Override
    public final void send(final ByteArrayPacket packet) {
    	// group send
		if (clients != null) {
			// The list is locked so that accepts and disconnects cannot change it during the loop.
			// A failing session is logged and the others still get the packet.
			synchronized (clients) {
				for (int i = clients.size()-1; i >= 0; i--) {
					Session session = (Session)clients.get(i);
					try {
	                    session.send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			}
		}
    }
    
	@Override
    public final void onDisconnected(Session session,  String cause, String code) {
    	if (owner != null) {
	        if (owner.listener != null)
	        	owner.listener.onDisconnected(cause, code);
    	}
		if (clients != null) {
			synchronized (clients) {
				// The listener is told before the session leaves the list.
				clients.remove(session);
			}
		}
    }
    
    public final void notifyStatus(String status) {
    	if (owner != null) {
	        if (owner.listener != null)
	        	owner.listener.onDeviceFound(status);
    	}
    }
    
	@Override
    public final void onPackets(final ByteArrayPacket[] packets) {
    	if (owner != null) {
	        if (owner.listener != null)
	        	owner.listener.onPackets(packets);
    	}
    }
    
	private final Object lock = new Object();
	/** TCP 7621, or the setting wifi.port (a Java system property: runs of two instances, tests). */
	int port = Integer.getInteger("wifi.port", 7621);

	@Override
	public final void stop() throws IOException {
		running = false;
		if (serverSocket != null) {
			// Closing the socket makes a blocked accept throw, so the accept loop can see that
			// running is false and end.
			serverSocket.close();
			serverSocket = null;
		}
		if (clients != null) {
			synchronized (clients) {
				for (int i = clients.size() -1; i >= 0; i--)
					((Session)clients.get(i)).close();
				clients.clear();
			}
		}
	}
	
	volatile boolean running;
	ServerSocket serverSocket;

	@Override
	public final void run() {
		// Set before binding, so a bind failure reaches the listener unless stop switches
		// callbacks off in between.
		Connector.callbacksEnabled = true;
		ServerSocket bound;
		try {
		    bound = new ServerSocket(port);
		    serverSocket = bound;
		} catch (Throwable e) {
			e.printStackTrace();
            if (Connector.callbacksEnabled && owner != null) {
                if (owner.listener != null)
                	owner.listener.onError("wifi初始化错误");
            }
		    return;
		}
		// stop may have run while the socket was being bound and found serverSocket still null.
		// The new socket is closed here so the port is not left open.
		if (!running) {
			try {
				bound.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		WifiStateReceiver receiver = new WifiStateReceiver(this);
		IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
		GameActivity activity = GameActivity.getInstance();
        activity.registerReceiver(receiver, wifiFilter);
        
		Socket socket;
		while (running) {
			try {
				// create socket
				synchronized(lock) {
					socket = serverSocket.accept();
					// With a linger of 2 seconds, closing this socket waits up to that long for
					// unsent data.
					socket.setSoLinger(true, 2);
					String peerIp = socket.getInetAddress().getHostAddress().toString();
			        String name = "server accept: " + peerIp + "  " + peerIp;
			        Session session = new Session(this, socket.getInputStream(), socket.getOutputStream(), peerIp, peerIp);
			        synchronized (clients) {
			        	clients.add(session);
			        }
					new Thread(session).start();
				}
			} catch (Throwable e) {
				// Errors from a single accept are logged and the loop continues. After stop, the
				// closed or null socket lands here once before running is checked again.
				e.printStackTrace();
			}
		}
		// Reached only after running turns false.
		activity.unregisterReceiver(receiver);
	}
}
