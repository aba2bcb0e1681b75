/*
 * Runs a Bluetooth RFCOMM server that accepts many clients and keeps one ClientSession per remote
 * MAC address. start runs run on a new thread. That thread checks the adapter, asks the user
 * through the activity to make the device discoverable, and waits on this object until
 * onActivityResult calls notifyAll. It then opens the listening socket and loops in
 * acceptConnections. Each accepted socket becomes a ClientSession on its own thread, stored in
 * clientSessionMap under that map's lock, which send, removeClient and close also take; close
 * clears running and closes the server socket, ending the loop.
 */
package com.prisalio.android.sanguokill.core.connect.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.prisalio.android.sanguokill.ActivityResultListener;
import com.prisalio.android.sanguokill.SanGuoKillActivity;
import com.prisalio.android.sanguokill.util.DebugLog;

import java.io.IOException;
import java.util.HashMap;

/**
 * 提供蓝牙服务端，且保存管理所连接的客户端
 * 
 */
public final class BTServer implements ActivityResultListener, Runnable {

    /**
     * 请求打开蓝牙可被扫描
     */
    private final static int Request_Discoverable = 2;
    /**
     * 监听客户端连接对象
     */
    private final Object listenLock = new Object();
    /**
     * 是否启动服务
     */
    private volatile boolean running;
    /**
     * 服务器端socket对象
     */
    private BluetoothServerSocket server;
    /**
     * 保存客户端与服务器之间交互的对象
     */
    private final HashMap<String, ClientSession> clientSessionMap;

    /**
     * running starts true so the accept loop runs as soon as run reaches it; only close sets it
     * false.
     */
    BTServer() {
        DebugLog.debug("SanGuoKill", "BTServer init");
        running = true;
        clientSessionMap = new HashMap<String, ClientSession>();
    }

    /**
     * Accepts clients one at a time under listenLock until running is false. The accept timeout
     * backs off when accepts fail quickly: an IOException within 2000 ms of the last attempt
     * raises it from 5 to 50, then 500, then 5000 ms. Example: starting at 5, three fast failures
     * give 50, 500 and 5000. At 5000, a failure after a full wait has taken over 2000 ms and
     * leaves the timeout unchanged.
     */
    private final void acceptConnections() {
        //上次客户端连接时间
        long lastAttempt = -1;
        int timeout = 5;

        while (running) {
            try {
                synchronized (listenLock) {
                    DebugLog.debug("SanGuoKill", "BTServer listener...");
                    //记录客户端连接时间
                    lastAttempt = System.currentTimeMillis();
                    //获得一个连接客户端socket
                    final BluetoothSocket client = server.accept(timeout);
                    //获得连接客户端的蓝牙设备
                    final BluetoothDevice remote = client.getRemoteDevice();

                    final String remoteAddr = BTUtil.deviceAddress(remote);
                    final String remoteName = BTUtil.deviceName(remote);

                    // The session wraps the client's streams and is stored under the remote MAC
                    // address, so a second connection from the same address replaces the earlier
                    // map entry.
                    final ClientSession clientSession = new ClientSession(this, client.getInputStream(),
                            client.getOutputStream(), remoteAddr, remoteName);
                    synchronized (clientSessionMap) {
                        clientSessionMap.put(remoteAddr, clientSession);
                    }

                    DebugLog.debug("SanGuoKill", "BTServer connected: " + remoteAddr + " " + remoteName);

                    // Native code learns the client address paired with the local id, then gets
                    // the connect notification, all before the session thread starts.
                    nativeFireDeviceAddrReceivedEvent(remoteAddr, BTUtil.localId());
                    nativeClientDidConnected(remoteAddr, remoteName);
                    // 启动线程运行socket连接
                    new Thread(clientSession).start();

                }
            } catch (IOException e) {
                // Accept timeouts and the server socket being closed by close both land here; once
                // running is false the loop exits after this catch.
                if (System.currentTimeMillis() - lastAttempt <= 2000) {
                    if (timeout <= 5) {
                        timeout = 50;
                    } else if (timeout <= 50) {
                        timeout = 500;
                    } else {
                        timeout = 5000;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }//end while

        DebugLog.debug("SanGuoKill", "BTServer end");
    }

    /**
     * 关闭服务端
     * 
     * @throws IOException
     */
    public final void close() throws IOException {
        DebugLog.debug("SanGuoKill", "BTServer close");
        // Cleared first so the accept loop stops at its next check instead of listening again.
        running = false;
        try {
            if (server != null) {
                server.close();
                server = null;
            }
            // Each session is stopped and the map emptied while holding the map lock, so send and
            // removeClient never see a half-cleared map.
            if (clientSessionMap != null) {
                synchronized (clientSessionMap) {
                    for (String key : clientSessionMap.keySet()) {
                        clientSessionMap.get(key).stop();
                    }//end for
                    clientSessionMap.clear();
                }//end synchronized
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public native void nativeClientDidConnected(String id, String ssid);

    public native void nativeClientDidDisconnected(String id, String extInfo);

    public native void nativeFireDeviceAddrReceivedEvent(String deviceAddr, String message);

    public native void nativeFireMessageReceivedEvent(String id, byte[] message, int length);

    public native void nativeNoNetwork(String extInfo);

    public native void nativeOccurError(String serviceName, String errorInfo);

    public native void nativeSessionDidEnd(String extInfo);

    @Override
    public final void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only the discoverability request wakes the waiting thread in run, and it does so
        // whatever the result code, so run continues even when the user refuses.
        switch (reqCode) {
        case Request_Discoverable:
            synchronized (this) {
                notifyAll();
            }//end synchronized
            break;
        }//end switch
    }

    /**
     * Removes a session while holding the map lock; an unknown address is a no-op.
     */
    public final void removeClient(String addr) {
        synchronized (clientSessionMap) {
            clientSessionMap.remove(addr);
        }
    }

    @Override
    public final void run() {
        Looper.prepare();
        // If the adapter is not fully on, an error goes to native code and the thread ends before
        // any server socket is created.
        if (BTUtil.adapterState() != BluetoothAdapter.STATE_ON) {
            DebugLog.debug("SanGuoKill", "server open BT fail");
            nativeOccurError(BTUtil.serviceUuid.toString(), "打开蓝牙失败");
            return;
        }
        BTUtil.stopDiscovery();

        try {
            // The dialog's result arrives on another thread, which is why run then waits on this
            // object's monitor until onActivityResult notifies it.
            setDiscoverable();
            synchronized (this) {
                try {
                    wait();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }//end synchronized
            // Once the dialog has answered, the activity's result listener is cleared so later
            // results no longer reach this server.
            SanGuoKillActivity.getInstance().setActivityResultListener((ActivityResultListener) null);
            // Opens the listening socket under the service record name btspp and the shared
            // service UUID.
            server = BTUtil.adapter.listenUsingRfcommWithServiceRecord("btspp", BTUtil.serviceUuid);
            // A close() before the server socket existed holds: it is closed at once.
            if (!running) {
                close();
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any setup failure, including the server socket failing to open, is reported as an
            // initialization error and ends the thread.
            nativeOccurError(BTUtil.serviceUuid.toString(), "蓝牙服务初始化错误");
            return;
        }
        // Sessions left over from an earlier run are dropped before accepting begins.
        clientSessionMap.clear();
        acceptConnections();

        // quit is requested before loop, so loop returns right away instead of blocking this
        // thread.
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * A null address, or one not in the map, broadcasts to every session; otherwise only that
     * client is written. Example: send(null, data) writes to all sessions. Writes run under the
     * map lock, and an exception from one write stops the rest of a broadcast.
     */
    public final void send(String clientAddr, byte[] data) {
        DebugLog.debug("SanGuoKill", "BTServer send: "+clientAddr);
        if (clientSessionMap != null) {
            synchronized (clientSessionMap) {
                ClientSession ss = null;
                if (clientAddr != null) {
                    if (clientSessionMap.containsKey(clientAddr)) {
                        ss = clientSessionMap.get(clientAddr);
                    }
                }
                try {
                    if (ss != null) {
                        ss.write(data);
                    } else {
                        for (String key : clientSessionMap.keySet()) {
                            clientSessionMap.get(key).write(data);
                        }//end for
                    }//end if ss
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }//end synchronized
        }//end if clientSessionMap
    }

    /**
     * 设置当前服务设备可被扫描发现
     */
    public final void setDiscoverable() {
        // 请求打开蓝牙可扫描属性
        Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 200 seconds of discoverability.
        discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 200);

        SanGuoKillActivity activity = SanGuoKillActivity.getInstance();
        // This server is registered as the result listener before the request starts, so the
        // answer reaches onActivityResult.
        activity.setActivityResultListener(this);
        activity.startActivityForResult(discoverable, Request_Discoverable);
    }

    /**
     * 启动服务
     */
    public final void start() {
        DebugLog.debug("SanGuoKill", "BTServer start");
        // The work runs on a new thread because run blocks while waiting for the dialog and then
        // stays in the accept loop.
        new Thread(this).start();
    }

}
