/*
 * Client side of a Bluetooth link. start2 runs a thread that turns the adapter on, registers a
 * DeviceFoundReceiver for found-device and discovery-finished broadcasts, and starts a scan that
 * fills the devices list. connectDevice hands an index into that list to a ConnectTask thread,
 * which opens the socket and Session and stores them back here. Packets, disconnects and state
 * changes go to the owning BluetoothConnector's listener when one is set. stop clears the list,
 * closes session and socket, and cancels discovery.
 */
package com.rentenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;

import app.net.ByteArrayPacket;

import com.rentenix.manager.GameActivity;

import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bluetooth客户端，用于搜索，连接，收发数据
 */
public final class BluetoothClient implements BluetoothLink, Runnable {
	final UUID uuid;
	final BluetoothConnector connector;

	/**
	 * BluetoothDevice objects in the order they were found. The index given to connectDevice
	 * points into this list, and DeviceFoundReceiver adds each address at most once.
	 */
	LinkedList devices;
	String address;

	/**
	 * True while a ConnectTask runs, so a second connectDevice call in that time is ignored;
	 * ConnectTask clears it in its finally block.
	 */
	boolean connecting;

	BluetoothSocket socket;
	/**
	 * Set by stop and read by DeviceFoundReceiver, which ignores broadcasts once it is true.
	 */
	boolean closed;
	Session session;

	BluetoothClient(UUID uuid, BluetoothConnector connector) {
		this.uuid = uuid;
		this.connector = connector;

		devices = new LinkedList();
		connecting = false;
		address = null;
	}

	final void notifyState(int state) {
		if (connector != null && connector.listener != null)
			connector.listener.onState(state, null);
	}

	protected final void connectDevice(int index) {
		// An index outside 0..size-1 does nothing; with 3 devices found, index 3 is dropped.
		if (index < 0 || index >= devices.size()) {
			String message = "index out of bounds: " + index;
			return;
		}

		if (!connecting) {
			connecting = true;
			new Thread(new ConnectTask(this, index)).start();
		}
	}

	@Override
	public final void start2() {
		closed = false;
		new Thread(this).start();
	}

	@Override
	public final void stop() throws IOException {
		closed = true;
		if (devices != null)
			devices.clear();
		if (session != null) {
			session.close();
			session = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
		BluetoothConnector.cancelDiscovery();
	}

	@Override
	public final void send(ByteArrayPacket p) {
		if (session != null)
			try {
				session.send(p);
			} catch (Exception e) {
				e.printStackTrace();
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
	}

	public final void notifyDevice(String name) {
		if (connector != null && connector.listener != null)
			connector.listener.onDeviceFound2(name);
	}

	public final void notifyDiscoveryFinished() {
		if (connector != null && connector.listener != null)
			connector.listener.onDiscoveryFinished();
	}

	@Override
	public final void run() {
		connecting = false;

		// Turns error and disconnect callbacks back on after an earlier Connector.hideErrors.
		Connector.callbacksEnabled = true;
		int state = connector.enableBluetooth();
		if (state != BluetoothAdapter.STATE_ON) {
			if (Connector.callbacksEnabled && connector != null
					&& connector.listener != null)
				connector.listener.onError("打开蓝牙失败");
			return;
		}

		// A scan still running is cancelled first, so the startDiscovery call below begins a new
		// one.
		BluetoothConnector.cancelDiscovery();

		// One receiver handles both actions, and it unregisters itself when discovery finishes.
		DeviceFoundReceiver receiver = new DeviceFoundReceiver(this);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		GameActivity.getInstance().registerReceiver(receiver, filter);

		filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		GameActivity.getInstance().registerReceiver(receiver, filter);

		BluetoothConnector.adapter.startDiscovery();
	}
}
