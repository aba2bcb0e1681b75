/*
 * Events a BluetoothConnector passes on: link state and errors, found devices, end of discovery,
 * packet batches, disconnects, and onReady after enableBluetooth.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;

/**
 * 蓝牙事件监听器
 */
public interface BluetoothListener {
	void onState(int state, String message);

	void onDisconnected(String deviceName, String address);

	void onDeviceFound2(String name);

	void onDiscoveryFinished();

	void onPackets(ByteArrayPacket[] packets);

	void onReady();

	void onError(String message);
}
