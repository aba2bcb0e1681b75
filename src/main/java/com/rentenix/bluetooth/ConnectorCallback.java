/*
 * Callbacks for state changes, disconnects, found devices, received packet batches and errors.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;

/**
 * 事件回调
 */
public interface ConnectorCallback {
	void onState(int state, String info);
	void onDisconnected(String deviceName, String address);
	void onDeviceFound(String name);
	void onPackets(ByteArrayPacket[] packets);
	void onError(String message);
}
