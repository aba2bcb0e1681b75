package com.rentenix.bluetooth;

/**
 * BluetoothClient, BluetoothServer
 */
public interface BluetoothLink extends Transport {
}
