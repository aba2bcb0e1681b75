/*
 * Marker type for the Wi-Fi link that adds nothing to Transport.
 */
package com.rentenix.bluetooth;

public interface WifiLink extends Transport {
}
