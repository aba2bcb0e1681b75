/*
 * Wi-Fi client link. It holds the TCP socket and Session that a WifiConnectTask opens, and
 * forwards packet and disconnect events to the WifiController's listener. start2 only turns
 * callbacks back on and resets started. stop closes the session first and then the socket.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;

import java.io.IOException;
import java.net.Socket;

public final class WifiClient implements WifiLink {
	/**
	 * WifiConnectTask connects to this port.
	 * 7621, or the setting wifi.port (a Java system property, as in WifiServer).
	 */
	int port = Integer.getInteger("wifi.port", 7621);

	Socket socket;
	Session session;
	WifiController controller;
	boolean started;

	WifiClient(WifiController controller) {
		super();
		this.controller = controller;
	}

	/**
	 * WifiConnectTask calls this to report STATE_WIFI_CONNECTED or STATE_WIFI_FAILED; nothing is
	 * reported when no listener is set.
	 */
	void notifyState(int state) {
		if (controller != null && controller.listener != null) {
			controller.listener.onState(state, null);
		}
	}

	@Override
	public final void start2() {
		Connector.callbacksEnabled = true;
		started = false;
	}

	@Override
	public final void send(ByteArrayPacket p) {
		// A packet sent before a connection exists is dropped.
		if (session != null)
			try {
				session.send(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	@Override
	public final void onPackets(ByteArrayPacket[] packets) {
		if (controller != null && controller.listener != null)
			controller.listener.onPackets(packets);
	}
	@Override
	public final void onDisconnected(Session sender, String name, String addr) {
		if (controller != null && controller.listener != null)
			controller.listener.onDisconnected(name, addr);
	}

	@Override
	public final void stop() throws IOException {
		if (session != null) {
			session.close();
			session = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
