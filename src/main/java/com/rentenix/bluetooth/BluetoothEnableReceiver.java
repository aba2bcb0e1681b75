/*
 * Broadcast receiver that enableBluetooth registers while the adapter turns on. When a
 * state-change broadcast finds the adapter in STATE_ON, it unregisters itself and wakes the thread
 * waiting on the shared lock.
 */
package com.rentenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentenix.manager.GameActivity;

final class BluetoothEnableReceiver extends BroadcastReceiver {
	final BluetoothConnector connector;
	private final Object lock;

	BluetoothEnableReceiver(BluetoothConnector connector, Object lock) {
		this.connector = connector;
		this.lock = lock;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();
		String message = "BT enable: " + action;

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// Steps in between, such as turning on, are ignored; only STATE_ON ends the wait.
			if (BluetoothConnector.adapter.getState() == BluetoothAdapter.STATE_ON) {
				GameActivity.getInstance().unregisterReceiver(this);

				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	}
}
