/*
 * Server side of a Bluetooth link. Its thread turns the adapter on, asks the user through
 * GameActivity to make the device discoverable, and waits on this object until onActivityResult
 * reports the answer. It then opens an RFCOMM server socket under the shared UUID and accepts
 * clients in a loop, giving each one a Session on its own thread and keeping that Session in
 * sessions. send writes each packet to every session, a session's disconnect removes it from the
 * list, and stop ends the loop and closes the socket and all sessions.
 */
package com.rentenix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import app.net.ByteArrayPacket;

import com.rentenix.manager.ActivityResultListener;
import com.rentenix.manager.GameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth服务端，用于显示自己，接收消息，发送消息
 */
public final class BluetoothServer implements BluetoothLink,
		ActivityResultListener, Runnable {
	final BluetoothConnector connector;
	final UUID uuid;

	BluetoothServerSocket serverSocket;
	boolean waiting;
	boolean enabled;
	/**
	 * Guarded by its own monitor, because the accept thread adds to it, session threads remove
	 * from it, and callers of send iterate over it.
	 */
	ArrayList sessions;

	private final Object lock = new Object();
	/**
	 * volatile because stop runs on a different thread from the accept loop that reads it.
	 */
	volatile boolean running;

	BluetoothServer(UUID uuid, BluetoothConnector connector) {
		this.uuid = uuid;
		this.connector = connector;
		this.running = true;
		sessions = new ArrayList();
	}

	private void notifyState(int state, String info) {
		if (connector != null && connector.listener != null) {
			connector.listener.onState(state, info);
		}
	}

	private void notifyError(String info) {
		if (connector != null && connector.listener != null) {
			connector.listener.onError(info);
		}
	}

	@Override
	public final void start2() {
		new Thread(this).start();
	}

	@Override
	public final void stop() throws IOException {
		running = false;
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}

		if (sessions != null) {
			synchronized (sessions) {
				for (int i = sessions.size() - 1; i >= 0; i--) {
					Session session = (Session) sessions.get(i);
					session.close();
				}
				sessions.clear();
			}
		}
	}

	@Override
	public final void send(ByteArrayPacket p) {
		if (sessions != null) {
			synchronized (sessions) {
				// If one session fails to send, the error is logged and the other sessions still
				// get the packet.
				for (int i = sessions.size() - 1; i >= 0; i--) {
					Session session = (Session) sessions.get(i);
					try {
						session.send(p);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public final void onPackets(ByteArrayPacket[] packets) {
		if (connector != null && connector.listener != null)
			connector.listener.onPackets(packets);
	}

	@Override
	public final void onDisconnected(Session sender, String name, String addr) {
		if (connector != null && connector.listener != null)
			connector.listener.onDisconnected(name, addr);

		if (sessions != null) {
			synchronized (sessions) {
				// The sender is removed after the listener is told; if stop has already cleared
				// the list, the remove has nothing to do.
				sessions.remove(sender);
			}
		}
	}

	public final void requestDiscoverable() {
		Intent disc = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Asks for 200 seconds of discoverability.
		disc.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 200);

		GameActivity game = GameActivity.getInstance();
		// Registers this object for the result, so onActivityResult below receives the answer
		// under Connector.REQ_DISCOVERABLE.
		game.setListener(BluetoothServer.this);
		game.startActivityForResult(disc, Connector.REQ_DISCOVERABLE);
	}

	@Override
	public final void run() {
		Connector.callbacksEnabled = true;
		// Marks the discoverable request as pending, so startDiscoverable does not send a second
		// one before onActivityResult clears it.
		waiting = true;
		int state = connector.enableBluetooth();
		if (state != BluetoothAdapter.STATE_ON) {
			if (Connector.callbacksEnabled)
				notifyError("打开蓝牙失败");
			return;
		}

		BluetoothConnector.cancelDiscovery();

		try {
			enabled = false;
			requestDiscoverable();

			// Blocks until onActivityResult calls notifyAll on this object. The socket is opened
			// below whether the user accepted or declined.
			synchronized (this) {
				try {
					this.wait();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			GameActivity.getInstance().setListener(null);

			serverSocket = BluetoothConnector.adapter
					.listenUsingRfcommWithServiceRecord("btspp", uuid);
			// A stop that came before the socket was open holds: it is closed at once.
			if (!running) {
				stop();
				return;
			}
		} catch (Throwable t) {
			t.printStackTrace();

			if (Connector.callbacksEnabled)
				notifyError("蓝牙服务初始化错误");
			return;
		}

		sessions.clear();
		// timeout starts at 5 ms and grows after quick failures; time holds the start of the
		// latest accept.
		long time = -1, timeout = 5, elapsed;

		while (running) {
			try {
				synchronized (lock) {
					time = System.currentTimeMillis();

					// accept waits at most timeout ms, and running out of time shows up as the
					// IOException handled below.
					BluetoothSocket socket = serverSocket.accept(
							(int) timeout);

					BluetoothDevice device = socket.getRemoteDevice();

					Session session = new Session(this, socket.getInputStream(),
							socket.getOutputStream(), device.getName(), device
									.getAddress());
					synchronized (sessions) {
						sessions.add(session);
					}
					new Thread(session).start();
				}
			} catch (IOException e) {
				// 快速失败时逐步加长等待时间
				elapsed = System.currentTimeMillis() - time;
				// A failure that took more than 2 s does not count as quick, so the timeout stays
				// as it is.
				if (elapsed > 2000)
					continue;

				// The timeout steps from 5 to 50 to 500 to 5000 ms and then stays at 5000. Three
				// quick failures in a row take it from 5 to 5000.
				if (timeout <= 5) {
					timeout = 50;
				} else if (timeout <= 50) {
					timeout = 500;
				} else
					timeout = 5000;
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public final void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		case Connector.REQ_DISCOVERABLE:
			// Any result other than RESULT_CANCELED counts as accepted, and the result code is
			// passed on as the info string.
			if (result == Activity.RESULT_CANCELED) {
				enabled = false;
				notifyState(Connector.STATE_DECLINED, null);
			} else {
				enabled = true;
				notifyState(Connector.STATE_DISCOVERABLE, String
						.valueOf(result));
			}

			// Wakes the run thread, which has been waiting since requestDiscoverable.
			synchronized (this) {
				this.notifyAll();
			}
			waiting = false;
			break;
		}
	}
}
