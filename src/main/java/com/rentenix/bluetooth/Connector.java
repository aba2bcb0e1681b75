/*
 * Base class for the Bluetooth and Wi-Fi connectors. create stops the connector it made before and
 * then builds the new one, and each subclass sets transport in start3 so that send can pass
 * packets to it. callbacksEnabled is a process-wide switch that the links check before reporting
 * errors and disconnects.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;

/**
 * 蓝牙或WIFI收发器
 */
public abstract class Connector {
	public static final int TYPE_BLUETOOTH = 0;
	public static final int TYPE_WIFI = 1;

	public static final int STATE_CONNECTED = 1;
	public static final int STATE_DISCONNECTED = 2;
	public static final int STATE_DISCOVERABLE = 3;
	public static final int STATE_DECLINED = 4;

	public static final int STATE_WIFI_CONNECTED = 5;
	public static final int STATE_WIFI_FAILED = 6;

	public static final int REQ_DISCOVERABLE = 2;

	/**
	 * 在创建连接器之前，首先关闭上次创建的连接器
	 */
	private static Connector instance;

	/**
	 * 为 false 时不再回调错误和断开事件
	 */
	static boolean callbacksEnabled = true;

	/**
	 * An unknown type throws, but only after the previous instance has already been stopped.
	 */
	public static final Connector create(int type, boolean server) {
		if (instance != null)
			instance.stop();

		Connector conn = null;
		switch (type) {
		case TYPE_BLUETOOTH:
			conn = new BluetoothConnector(server);
			break;
		case TYPE_WIFI:
			conn = new WifiController(server);
			break;
		default:
			throw new IllegalArgumentException("connector type: " + type
					+ " not support");
		}

		return (instance = conn);
	}

	public final static void hideErrors() {
		callbacksEnabled = false;
	}

	public static final void disableBluetooth() {
		BluetoothConnector.disableAdapter();
	}

	public final int type;
	public final boolean server;

	Transport transport;
	boolean stopped;

	Connector(int type, boolean server) {
		this.type = type;
		this.server = server;
	}

	public abstract void start3();

	public abstract void stop();

	/**
	 * Returns at once; DelayedCloseTask stops the connector on another thread after 300 ms.
	 */
	public final void closeDelayed() {
		final long delay = 300;
		if (delay > 0) {
			new Thread(new DelayedCloseTask(this)).start();
		} else {
			stop();
		}
	}

	/**
	 * A null packet is ignored. transport must be set, meaning start3 has run and stop has not.
	 */
	public final void send(ByteArrayPacket p) {
		if (p == null) {
			return;
		}
		transport.send(p);
	}
}
