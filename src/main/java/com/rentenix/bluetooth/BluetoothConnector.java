/*
 * Bluetooth form of Connector: it holds the process-wide BluetoothAdapter and links the listener
 * to a BluetoothServer or BluetoothClient. start3 closes any earlier link, builds the server or
 * client for the role chosen at creation with a fixed service UUID, starts it, and makes it the
 * transport that Connector.send uses. enableBluetooth is called from those links' own threads and
 * blocks until the adapter is on or a timeout passes. stop turns callbacks off before closing the
 * link, so the disconnects it causes are not reported.
 */
package com.rentenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import com.rentenix.manager.GameActivity;

import java.util.UUID;

/**
 * 蓝牙收发器
 */
public final class BluetoothConnector extends Connector {
	/**
	 * Service UUID shared by both roles: the server listens under it and the client connects to
	 * it, so both ends must use the same value.
	 */
	private static UUID uuid = UUID
			.fromString("1ca6c9eb-31bf-453b-ade3-831a2e2e338b");
	static BluetoothAdapter adapter;
	/**
	 * isSupported works out available once, and later calls return the cached answer.
	 */
	private static boolean initialized = false;
	private static boolean available = false;

	/**
	 * Returns true only when the BluetoothAdapter class loads and a default adapter exists. A
	 * device with no Bluetooth gets a null adapter and therefore false.
	 */
	public static final boolean isSupported() {
		if (!initialized) {
			initialized = true;

			boolean found = false;
			try {
				Class.forName("android.bluetooth.BluetoothAdapter");
				found = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}

			if (adapter == null)
				adapter = BluetoothAdapter.getDefaultAdapter();

			if (adapter == null)
				available = false;
			else
				available = found;
		}

		return available;
	}

	public static final String getLocalAddress() {
		// Falls back to the literal "blueAddr" when Bluetooth is unsupported or the adapter
		// returns a null or empty address.
		String addr = "blueAddr";
		if (isSupported()) {
			addr = adapter.getAddress();
			if (addr == null || addr.length() <= 0) {
				addr = "blueAddr";
			}
		}

		return addr;
	}

	static final void disableAdapter() {
		if (adapter != null && adapter.isEnabled())
			adapter.disable();
	}

	/**
	 * Needs adapter to be set already, as the constructor or isSupported does.
	 */
	public static void cancelDiscovery() {
		if (BluetoothConnector.adapter.isEnabled()
				&& BluetoothConnector.adapter.isDiscovering())
			BluetoothConnector.adapter.cancelDiscovery();
	}

	BluetoothListener listener;
	BluetoothLink connection;

	BluetoothConnector(boolean isServer) {
		super(Connector.TYPE_BLUETOOTH, isServer);

		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public final void setListener(BluetoothListener listener) {
		this.listener = listener;
	}

	/**
	 * Blocks the caller for up to 10 s while the adapter turns on, which is why both links call it
	 * from their own threads. It returns the adapter state at the end, and onReady is sent whether
	 * or not that state is STATE_ON.
	 */
	public final int enableBluetooth() {
		/**
		 * BluetoothAdapter.STATE_OFF,STATE_TURNING_ON,STATE_ON
		 */
		if (adapter.getState() != BluetoothAdapter.STATE_ON) {
			// Monitor shared only with the receiver below, which notifies it once the adapter
			// reaches STATE_ON.
			final Object lock = new Object();

			BluetoothEnableReceiver receiver = new BluetoothEnableReceiver(this,
					lock);
			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			// The receiver is registered before enable() is called, so a quick state change is not
			// missed.
			GameActivity.getInstance().registerReceiver(receiver, filter);

			adapter.enable();

			synchronized (lock) {
				try {
					// The broadcast may have come already, or never come (enable() does nothing
					// on Android 13 and later): the state is checked first and the wait ends after
					// 10 s, leaving the caller a state other than STATE_ON to report.
					if (adapter.getState() != BluetoothAdapter.STATE_ON)
						lock.wait(10000);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		if (listener != null) {
			listener.onReady();
		}
		return adapter.getState();
	}

	public final void connectDevice(int deviceId) {
		// Only a client link keeps a device list. On a server link, or before start3, this does
		// nothing.
		if (connection != null && connection instanceof BluetoothClient) {
			((BluetoothClient) connection).connectDevice(deviceId);
		}
	}

	@Override
	public final void start3() {
		stopped = false;

		/** 关闭上一次的链接 */
		if (connection != null)
			try {
				connection.stop();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		if (server) {
			// Both roles are given this connector, so their callbacks reach its listener.
			connection = new BluetoothServer(uuid, this);
		} else {
			connection = new BluetoothClient(uuid, this);
		}

		connection.start2();
		// transport points at the same link, so Connector.send reaches whichever link is current.
		transport = connection;
	}

	@Override
	public final void stop() {
		// Callbacks are turned off first, so the sessions that connection.stop closes do not
		// report disconnects or errors.
		Connector.hideErrors();
		if (connection != null)
			try {
				connection.stop();
				// If stop throws, connection stays set, and the next start3 tries to stop it
				// again.
				connection = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}

		stopped = true;
		cancelDiscovery();
		transport = null;
	}

	public final void startDiscoverable() {
		if (connection != null && (connection instanceof BluetoothServer)) {
			BluetoothServer server = (BluetoothServer) connection;
			// waiting blocks a second discoverable request while one is pending; onActivityResult
			// clears it.
			if (!server.waiting) {
				server.waiting = true;
				server.requestDiscoverable();
			}
		}
	}
}
