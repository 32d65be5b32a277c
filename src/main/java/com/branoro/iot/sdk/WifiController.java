package com.branoro.iot.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone Wi-Fi access for the configuration flows: state, connection info, scan results, repeated scanning
 * while a device is searched ({@link #prepare()} .. {@link #stopScan()}) and joining a network.
 */
public final class WifiController {

    /** connect(): the system refused the network configuration. */
    public static final int ERROR_INVALID_NETWORK = -2;
    /** connect(): the security type cannot be joined. */
    public static final int ERROR_UNSUPPORTED_SECURITY = -3;

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /** True from prepare() until its scan finished or stopScan(). */
    private volatile boolean scanning;

    /**
     * Both services come from the application context, so this object keeps no reference to the
     * context that was passed in.
     */
    WifiController(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Not the opposite of isWifiDisabled: while the radio is turning on or off, or its state is
     * unknown, both return false.
     */
    public boolean isWifiEnabled() {
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public boolean isWifiDisabled() {
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
    }

    public boolean isWifiConnected() {
        // A null NetworkInfo is treated as not connected.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * @return the latest scan results, empty (never null) when there are none
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        // A fresh empty list replaces a null from the system, so callers can iterate without a
        // null check.
        return results != null ? results : new ArrayList<ScanResult>();
    }

    /**
     * Starts a scan; its results are read with {@link #getScanResults()}.
     */
    public void prepare() {
        // The flag is set before the scan is requested, so a result delivered at once clears it
        // instead of being overwritten afterwards.
        scanning = true;
        wifiManager.startScan();
    }

    /**
     * Stops waiting for the scan started by {@link #prepare()}.
     */
    public void stopScan() {
        scanning = false;
    }

    /**
     * Called by ComponentInitializer when scan results are available.
     */
    void onScanResults() {
        // Not restarted here: nothing stops it after a successful search, so the phone would
        // scan without end (and a host answering scans at once never idles).
        scanning = false;
    }

    /**
     * @param capabilities ScanResult.capabilities, for example "[WPA2-PSK-CCMP][ESS]"
     * @return a WifiSecurity.Type value, 0 when capabilities is null
     */
    public int getSecurityType(String capabilities) {
        // 0 matches no branch in connect(), so a null capabilities string ends in
        // ERROR_UNSUPPORTED_SECURITY there.
        if (capabilities == null) {
            return 0;
        }
        // Tested first because enterprise strings such as "[WPA2-EAP-CCMP]" also contain "WPA" and
        // would otherwise be classed as TYPE_B.
        if (capabilities.contains("EAP")) {
            return WifiSecurity.Type.TYPE_D;
        }
        // "[WPA2-PSK-CCMP][ESS]" gives TYPE_B. A string with none of the markers, such as "[ESS]",
        // falls through to TYPE_A.
        if (capabilities.contains("PSK") || capabilities.contains("WPA") || capabilities.contains("SAE")) {
            return WifiSecurity.Type.TYPE_B;
        }
        if (capabilities.contains("WEP")) {
            return WifiSecurity.Type.TYPE_C;
        }
        return WifiSecurity.Type.TYPE_A;
    }

    public int connect(ScanResult scanResult, Bundle extras) {
        return connect(scanResult.SSID, getSecurityType(scanResult.capabilities), extras);
    }

    /**
     * Adds (or replaces) the network configuration and asks the system to join it. The result of joining
     * arrives later through ComponentInitializer's Wi-Fi callbacks.
     *
     * @param extras "password" for secured networks
     * @return the network id, {@link #ERROR_INVALID_NETWORK} or {@link #ERROR_UNSUPPORTED_SECURITY}
     */
    @SuppressWarnings("deprecation")
    public int connect(String ssid, int securityType, Bundle extras) {
        // The password is null when extras is null or has no "password" key.
        String password = extras != null ? extras.getString("password") : null;
        WifiConfiguration config = new WifiConfiguration();
        // Configured SSIDs are held in quoted form; the removal loop below compares against this
        // same quoted value.
        config.SSID = "\"" + StringUtils.stripQuotes(ssid) + "\"";
        if (securityType == WifiSecurity.Type.TYPE_A) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (securityType == WifiSecurity.Type.TYPE_B) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (securityType == WifiSecurity.Type.TYPE_C) {
            // The WEP key goes in slot 0, which is also the transmit key. Both open and shared
            // authentication are allowed.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            return ERROR_UNSUPPORTED_SECURITY;
        }

        // Existing entries with the same SSID are removed first, so only one configuration with
        // the new security settings remains. The list may be null.
        List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
        if (existing != null) {
            for (WifiConfiguration old : existing) {
                if (!TextUtils.isEmpty(old.SSID) && old.SSID.equals(config.SSID)) {
                    wifiManager.removeNetwork(old.networkId);
                }
            }
        }
        int networkId = wifiManager.addNetwork(config);
        // A negative id means the system refused the configuration, and nothing is enabled.
        if (networkId < 0) {
            return ERROR_INVALID_NETWORK;
        }
        // Passing true asks the system to disable other networks, so the phone moves to this one.
        // reconnect() then starts the join.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return networkId;
    }
}
