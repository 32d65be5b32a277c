package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network plumbing of the SDK: owns the {@link WifiController}, watches connectivity, Wi-Fi state and scan
 * broadcasts, and passes them on (on the main thread) to the {@link NetworkListener}s and the Wi-Fi
 * {@link WifiInfoCallback}s. {@link #init(Context)} may be called any number of times; only the first call
 * registers the receivers.
 */
public final class ComponentInitializer {

    private static final ComponentInitializer INSTANCE = new ComponentInitializer();

    /** Network change listeners (ForegroundNetworkMonitor). */
    public final Collection<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    /** Wi-Fi connection listeners of running Wi-Fi joins. */
    public final Collection<WifiInfoCallback> wifiEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Non-null once init ran, and init uses it as its done-once flag. connectivityManager and
     * wifiController are null until then, so the other methods need init first.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    private WifiController wifiController;
    /** Type of the connected network at the last connectivity broadcast, -1 when none was connected. */
    private int lastNetworkType = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Scan results go only to the WifiController; the Wi-Fi callbacks below are not told.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                wifiController.onScanResults();
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onConnectivityChanged();
            }
            // Every other action (connectivity, Wi-Fi state, network state) reports the current
            // connection info to each callback.
            for (WifiInfoCallback callback : wifiEventListeners) {
                callback.onWifiInfo(wifiController.getConnectionInfo());
            }
        }
    };

    private ComponentInitializer() {
    }

    public static ComponentInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the system services and registers the broadcast receivers on the application context once.
     */
    public synchronized void init(Context context) {
        // Later calls, even with another Context, change nothing.
        if (this.context != null) {
            return;
        }
        // Keeping the application context means this singleton holds no Activity.
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiController = new WifiController(this.context);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // Seeds the last type, so the first broadcast is compared with the state at init rather
        // than with "no network".
        lastNetworkType = active != null && active.isConnected() ? active.getType() : -1;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.context.registerReceiver(receiver, filter);
    }

    public WifiController getWifiController() {
        return wifiController;
    }

    /**
     * @return the active network, or the (disconnected) Wi-Fi network when none is active
     */
    @SuppressWarnings("deprecation")
    public NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // The Wi-Fi info returned here may be disconnected; callers check isConnected themselves.
        return info != null ? info : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public void addNetworkListener(NetworkListener listener) {
        // Duplicates are skipped, so a listener is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWifiInfoCallback(WifiInfoCallback callback) {
        wifiEventListeners.remove(callback);
    }

    /**
     * Decoding raw device status needs the appliance's Lua protocol script, which this SDK does not receive
     * (the appliance/protocol/lua/get reply is not kept), so no status can be decoded.
     *
     * @return always null: no decoded status is available
     */
    public Map<String, Object> requestDeviceStatus(String deviceCode, String deviceType, String deviceSubtype,
                                                   String deviceSn, byte[] status) {
        Logger.w("ComponentInitializer", "device status decoding is not available for " + deviceSn);
        return null;
    }

    /**
     * Compares the connected network with the last one and notifies connected, lost or changed.
     */
    private void onConnectivityChanged() {
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        boolean connected = active != null && active.isConnected();
        int previousType = lastNetworkType;
        lastNetworkType = connected ? active.getType() : -1;
        // Only transitions are reported: none to some is connected, some to none is lost, a type
        // change (Wi-Fi to mobile) is changed. The same type again reports nothing.
        for (NetworkListener listener : listeners) {
            if (!connected) {
                if (previousType != -1) {
                    listener.onNetworkLost();
                }
            } else if (previousType == -1) {
                listener.onNetworkConnected(active);
            } else if (previousType != active.getType()) {
                listener.onNetworkChanged(active);
            }
        }
    }
}
