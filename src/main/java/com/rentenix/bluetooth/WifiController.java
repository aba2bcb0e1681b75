/*
 * Picks, starts and stops the Wi-Fi worker for one game connection, and offers static helpers that
 * read the device's Wi-Fi state and IPv4 address. start3 replaces any running worker with a
 * WifiServer or WifiClient according to the server flag and publishes it as the transport; stop
 * tears it down and clears the transport again. The WifiManager sits in a static field shared by
 * every instance and by the static helpers, and is filled by the constructor or by
 * isWifiSupported. Workers report back through the listener field, and a client only begins
 * connecting when sendMessage first gets a non-empty message.
 */
package com.rentenix.bluetooth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.rentenix.manager.GameActivity;

/**
 * Wi-Fi connector whose worker is either a WifiServer or a WifiClient, chosen by the server flag
 * when start3() runs.
 */
public final class WifiController extends Connector {

	WifiController(boolean isServer) {
		super(1, isServer);
		
		// The manager is static, so only the first construction looks it up; isWifiSupported may
		// also have filled it already.
		if (wifiManager == null)
			wifiManager = (WifiManager)GameActivity.getInstance().getSystemService(Context.WIFI_SERVICE);
	}

	static WifiManager wifiManager;
	
	// 返回wifi的IP字符串，取不到时返回传入值
	protected final static String resolveIp(final String newIp) {
        String ipString = newIp;
        if (isWifiSupported()) {
    		WifiInfo wifiInfo;
        	int state = wifiManager.getWifiState();
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo holds the first octet in the lowest byte, so the bytes are read low to
                // high: 0x0101A8C0 gives 192.168.1.1. The mask after each shift also drops the
                // sign bits that >> copies in. A zero address keeps the fallback value.
                int ip = wifiInfo.getIpAddress();
                if (ip != 0)
                    ipString = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                            + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        return ipString;
	}
	
    private static boolean stateChecked = false;
    private static boolean isWifi = false;    
    public final static boolean isWifiSupported() {
        // The check runs only once; later calls return the cached answer, even if the service
        // lookup failed the first time.
        if (!stateChecked) {
            stateChecked = true;
            try {
                Class.forName("android.net.wifi.WifiManager");
                isWifi = true;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (wifiManager == null)
                    wifiManager = (WifiManager) GameActivity
                            .getInstance().getSystemService(Context.WIFI_SERVICE);
                isWifi = isWifi && wifiManager != null;
            }
        }
        return isWifi;
    }

    public final static String getIpAddress() {
    	return resolveIp("ipAddr");
    }

    /**
     * Like getIpAddress, but null when Wi-Fi has no address (RoomScreen then shows its
     * not-found hint; Session.sendAddress sends nothing for null).
     */
    public final static String getIpAddress2() {
    	return resolveIp(null);
    }
    
    public final static boolean isWifiConnected() {
        // Reads wifiManager directly, so a WifiController or isWifiSupported must have set it
        // first. A network id of -1 or a zero address counts as not connected.
        boolean b = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        if (b) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            b &= wifiInfo.getNetworkId() >= 0;
            b &= wifiInfo.getIpAddress() != 0;
        }
        return b;
    }

    ConnectorCallback listener;
    public final void setListener(ConnectorCallback listener) {
        this.listener = listener;
    }    
	
	@Override
    public final void start3() {
        // Any earlier worker is stopped first so its threads and sockets are released; if that
        // fails, the error is logged and the new worker still starts.
        stopped = false;
        if (worker != null) {
            try {
                worker.stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (server) {
            worker = new WifiServer(this);    
        } else {
            worker = new WifiClient(this);
        }
        worker.start2();
    	transport = worker;
    }
    
    @Override
    public final void stop() {
        // Callbacks are switched off before the worker stops, so a server whose bind fails after
        // this reports no error.
        callbacksEnabled = false;
        if (worker != null) {
            try {
            	worker.stop();
                // The field is cleared only when stop succeeds; on failure the old worker stays
                // referenced.
                worker = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        stopped = true;
        transport = null;
    }
    
	WifiLink worker;
	
    public final void sendMessage(final String message) {
		if (worker != null && worker instanceof WifiClient) {
			WifiClient w = (WifiClient)worker;
	        if (message != null && message.length() > 0) {
	            // The started flag lets one client launch at most one connect thread. Null or
	            // empty messages and server workers are ignored.
	            if (!w.started) {
	            	w.started = true;
					// start connect thread
					new Thread(new WifiConnectTask(w, message)).start();
	            }
	        }
		}
    }
}
