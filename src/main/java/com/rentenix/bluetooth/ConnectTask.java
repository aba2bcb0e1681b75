/*
 * Makes one connection attempt for a BluetoothClient on its own thread. It takes the device at the
 * chosen index, cancels discovery, opens an RFCOMM socket to the shared UUID, and starts a Session
 * reader.
 */
package com.rentenix.bluetooth;

import android.bluetooth.BluetoothDevice;

final class ConnectTask implements Runnable {
	final BluetoothClient client;
	private final int index;

	ConnectTask(BluetoothClient connector, int index) {
		this.client = connector;
		this.index = index;
	}

	@Override
	public final void run() {
		BluetoothDevice device = (BluetoothDevice) client.devices
				.get(index);

		try {
			BluetoothConnector.cancelDiscovery();

			client.address = device.getAddress();
			client.socket = device
					.createRfcommSocketToServiceRecord(client.uuid);
			client.socket.connect();

			client.session = new Session(client, client.socket
					.getInputStream(), client.socket.getOutputStream(),
					device.getName(), device.getAddress());
			new Thread(client.session).start();

			client.notifyState(Connector.STATE_CONNECTED);
		} catch (Throwable e) {
			// Any failure, including a refused connect, reports STATE_DISCONNECTED. connecting is
			// cleared either way, so a new attempt can start.
			client.notifyState(Connector.STATE_DISCONNECTED);
			e.printStackTrace();
		} finally {
			client.connecting = false;
		}
	}
}
