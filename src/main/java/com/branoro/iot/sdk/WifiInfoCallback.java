package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

/**
 * Receives the phone's current Wi-Fi connection each time ComponentInitializer sees the Wi-Fi
 * network state change (registered through ComponentInitializer.wifiEventListeners).
 */
public interface WifiInfoCallback {

    /**
     * @param info the current connection information, may be null
     */
    void onWifiInfo(WifiInfo info);
}
