/*
 * Connects a WifiClient over TCP on its own thread, waiting at most 5 s for the connect. It starts
 * a Session reader, reports success, and then sends this side's IP address as a tag 2 frame.
 */
package com.rentenix.bluetooth;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class WifiConnectTask implements Runnable {
	final WifiClient connector;
	private final String address;

	WifiConnectTask(WifiClient connector, String address) {
		this.connector = connector;
		this.address = address;
	}

	@Override
	public final void run() {
		try {
			connector.socket = new Socket();
			InetAddress address = InetAddress.getByName(this.address);
			InetSocketAddress addr = new InetSocketAddress(address,
					connector.port);

			// A linger of 2 s makes close wait up to 2 s for unsent data.
			connector.socket.setSoLinger(true, 2);

			String message = "wifi connect: " + this.address + " "
					+ connector.port;
			connector.socket.connect(addr, 5000);

			connector.session = new Session(connector,
					connector.socket.getInputStream(), connector.socket
							.getOutputStream(), this.address, this.address);
			new Thread(connector.session).start();

			connector.notifyState(Connector.STATE_WIFI_CONNECTED);

			String ip = WifiController.getIpAddress2();
			connector.session.sendAddress(ip);

		} catch (Throwable t) {
			t.printStackTrace();

			// Any failure reports STATE_WIFI_FAILED, including one while sending the address after
			// STATE_WIFI_CONNECTED was reported.
			connector.notifyState(Connector.STATE_WIFI_FAILED);
		}
	}
}
