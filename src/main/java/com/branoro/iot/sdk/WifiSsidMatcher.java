/*
 * Accepts a scanned device only when its SSID equals the current Wi-Fi SSID, which is read afresh
 * on each call with surrounding quotes stripped; without connection info, every candidate is
 * rejected.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

final class WifiSsidMatcher implements DeviceFinder.DeviceFilter {
    final DeviceConnector.ConnectTimeoutTask owner;

    WifiSsidMatcher(DeviceConnector.ConnectTimeoutTask owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(DeviceScanResult candidate) {
        WifiInfo wifiInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
        if (wifiInfo != null) {
            String ssid = StringUtils.stripQuotes(wifiInfo.getSSID());
            return candidate.deviceSSID.equals(ssid);
        } else {
            return false;
        }
    }
}
