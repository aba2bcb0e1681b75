/*
 * Searches for nearby Bluetooth devices and opens an RFCOMM client connection to one of them,
 * reporting link events to native code. start runs run on a new thread, which checks that the
 * adapter is on, registers a DiscoveryReceiver for found-device and discovery-finished broadcasts,
 * and starts discovery. connect looks a MAC address up in devices and starts a ConnectTask thread,
 * guarded by isOpeningServer. openServer connects the socket and hands its streams to a BTSession
 * on its own thread, and send writes through that session. close stops the session, closes the
 * socket and cancels discovery.
 */
package com.prisalio.android.sanguokill.core.connect.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.os.Looper;

import com.prisalio.android.sanguokill.SanGuoKillActivity;
import com.prisalio.android.sanguokill.util.DebugLog;

import java.io.IOException;
import java.util.HashMap;

/**
 * 建立蓝牙连接时搜索蓝牙设备的客户端
 * 
 */
public final class BTClient implements Runnable {
    /**
     * 当前配对的服务器会话
     */
    private BTSession btSession;

    /**
     * 连接蓝牙设备的客户端socket
     */
    private BluetoothSocket socket;

    /**
     * 发现的远程蓝牙设备.key=设备的MAC地址
     */
    HashMap<String, BluetoothDevice> devices;

    /**
     * 是否关闭当前客户端
     */
    boolean isClose;

    /**
     * 是否开启连接服务器线程
     */
    private boolean isOpeningServer;

    /**
     * Starts with an empty device map and no connection attempt in progress, so connect finds
     * nothing until devices is filled.
     */
    BTClient() {
        DebugLog.debug("SanGuoKill", "BTClient init...");
        devices = new HashMap<String, BluetoothDevice>();
        isOpeningServer = false;
    }

    /**
     * 向服务器开启连接
     * 
     * @param server 服务器
     */
    final void openServer(BluetoothDevice server) {
        // The local id and name are captured up front because the failure callback reports them
        // even when no socket was ever created.
        final String serviceName = BTUtil.localId();
        final String errorInfo = BTUtil.localName();
        BluetoothSocket created = null;

        try {
            //关闭discovery
            BTUtil.stopDiscovery();
            //创建sockt对象
            socket = created = server.createRfcommSocketToServiceRecord(BTUtil.serviceUuid);
            //连接服务器
            socket.connect();

            // connect() has returned, so the link is up: its streams become a BTSession, started
            // on its own thread below, and send writes through it from now on.
            btSession = new BTSession(this, socket.getInputStream(), socket.getOutputStream(),
                    BTUtil.deviceAddress(server), BTUtil.deviceName(server));
            new Thread(btSession).start();
            DebugLog.info("SanGuoKill", "BTClient connected");

            final String addr = BTUtil.deviceAddress(server);
            // Native code first gets the server's MAC address paired with the local id, then the
            // connect notification with the server's name.
            nativeFireDeviceAddrReceivedEvent(addr, serviceName);
            nativeDidConnectToServer(addr, BTUtil.deviceName(server));
        } catch (Throwable e) {
            // created holds only the socket made in this attempt, so only that one is closed, and
            // socket is cleared only if it still points at it; a failure before the socket was
            // created leaves both alone.
            if (created != null) {
                try {
                    created.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                if (socket == created) {
                    socket = null;
                }
            }
            // The failure is reported with the local id and name, plus the exception message as
            // extra info, which can be null.
            nativeDidFailToConnectServer(serviceName, errorInfo, e.getMessage());
            e.printStackTrace();
        } finally {
            // Cleared on success and on failure alike, so connect can start a new attempt
            // afterwards.
            isOpeningServer = false;
        }
    }

    public native void nativeDidConnectToServer(String addr, String name);

    public native void nativeDidDisconnectFromServer(String addr, String name);

    public native void nativeDidFailToConnectServer(String serviceName, String errorInfo, String extInfo);

    public native void nativeFireDeviceAddrReceivedEvent(String deviceAddr, String ssid);

    public native void nativeFireMessageReceivedEvent(String ssid, byte[] msg, int length);

    public native void nativeNoNetwork(String extInfo);

    public native void nativeOccurError(String serviceName, String errorInfo);

    public native void nativeServerBecameAvailable(String serviceName, String errorInfo);

    public native void nativeServerBecameUnavailable(String serviceName, String errorInfo);

    @Override
    public final void run() {
        // Prepares a Looper for this worker thread; Looper.loop at the end keeps the thread alive
        // after discovery starts, and nothing in this class quits it.
        Looper.prepare();

        DebugLog.debug("SanGuoKill", "BTClient searching start...");
        isOpeningServer = false;

        // Discovery needs the adapter fully on; any other state, including turning on, reports an
        // error to native code and ends the thread.
        if (BTUtil.adapterState() != BluetoothAdapter.STATE_ON) {
            DebugLog.debug("SanGuoKill", "client open BT fail");
            nativeOccurError(BTUtil.serviceUuid.toString(), "打开蓝牙失败");
            return;
        }

        // Any discovery already running is cancelled before the receiver is registered and a fresh
        // discovery begins.
        BTUtil.stopDiscovery();

        // One receiver is registered twice on the shared activity, once per action, so it gets
        // both found-device and discovery-finished broadcasts.
        DiscoveryReceiver receiver = new DiscoveryReceiver(this);
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        SanGuoKillActivity.getInstance().registerReceiver(receiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        SanGuoKillActivity.getInstance().registerReceiver(receiver, finishedFilter);
        BTUtil.adapter.startDiscovery();

        Looper.loop();
    }

    /**
     * 发送数据
     */
    public final void send(byte[] data) {
        // Data sent before a session exists, or after close, is dropped silently; write errors are
        // printed and swallowed.
        if (btSession != null) {
            try {
                btSession.write(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }//end if
    }

    /**
     * 启动服务
     */
    public final void start() {
        DebugLog.debug("SanGuoKill", "BTClient start...");

        // isClose is reset before the thread starts, so a client reused after close begins in the
        // open state.
        isClose = false;
        new Thread(this).start();
    }

    /**
     * 关闭客户端连接
     * 
     * @throws IOException
     */
    public final void close() throws IOException {
        DebugLog.debug("SanGuoKill", "client close");

        isClose = true; // 停止发现设备

        // Teardown order: forget the discovered devices, stop the session, close the socket, then
        // cancel discovery. Every failure is caught and printed, so callers never see the declared
        // IOException.
        try {
            if (devices != null) {
                devices.clear();
            }
            if (btSession != null) {
                btSession.stop();
                btSession = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

            BTUtil.stopDiscovery();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * 连接远程服务器
     * 
     * @param addr 服务器MAC地址
     */
    public final void connect(String addr) {
        DebugLog.debug("SanGuoKill", "Client connect: "+addr);
        if (addr == null) {
            return;
        }
        // Only addresses already collected in devices can be connected; an unknown address does
        // nothing.
        final BluetoothDevice device = devices.get(addr);
        
        if (device != null && !isOpeningServer) {
            // Set before the thread starts, so a second connect issued while this attempt runs is
            // ignored until openServer's finally block clears the flag.
            isOpeningServer = true;
            //通过获得的服务器设备连接服务器
            new Thread(new ConnectTask(this, device)).start();
        }
    }
}
