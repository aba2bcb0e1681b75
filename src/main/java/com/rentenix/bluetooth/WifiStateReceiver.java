/*
 * On each Wi-Fi state broadcast, passes the current Wi-Fi IP address, or null when there is none,
 * to the server's status callback.
 */
package com.rentenix.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WifiStateReceiver extends BroadcastReceiver {

	final WifiServer server;
	WifiStateReceiver(WifiServer server) {
		this.server = server;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String message = "WF: " + action;
		
		String status = WifiController.resolveIp(null);
		server.notifyStatus(status);
	}
}
