/*
 * Receives discovery broadcasts for a BluetoothClient. Each found device with a name and an
 * address not yet seen is added to the client's list and announced to the listener. The end of
 * discovery is announced before the receiver unregisters itself.
 */
package com.rentenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentenix.manager.GameActivity;

final class DeviceFoundReceiver extends BroadcastReceiver {
	final BluetoothClient client;

	DeviceFoundReceiver(BluetoothClient connector) {
		this.client = connector;
	}

	/**
	 * Rejects a device whose name or address is null or empty, and one whose address is already in
	 * the list; a device reported twice is added once.
	 */
	private static boolean isNewDevice(BluetoothClient connector,
			BluetoothDevice device) {
		final String name = device.getName();
		final String addr = device.getAddress();
		if (name == null || name.length() <= 0 || addr == null
				|| addr.length() <= 0) {
			return false;
		}
		for (int i = 0, n = connector.devices.size(); i < n; i++) {
			if (addr.equals(((BluetoothDevice) connector.devices.get(i))
					.getAddress()))
				return false;
		}
		return true;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();
		String message = "receive: " + action;

		// Once the client is stopped, late broadcasts are ignored.
		if (client.closed) {
			return;
		}

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			final BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final String name = device.getName();
			final String addr = device.getAddress();

			if (isNewDevice(client, device)) {
				String found = "find device: " + name + " " + addr;
				client.devices.add(device);
				client.notifyDevice(name);
			}

		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			client.notifyDiscoveryFinished();

			try {
				GameActivity.getInstance().unregisterReceiver(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
