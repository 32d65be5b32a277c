/*
 * Stand-in for the phone's Wi-Fi system (Android's Wi-Fi service and supplicant) under Robolectric:
 * Robolectric's ShadowWifiManager only records what the app asks for, so this helper plays the rest.
 * It keeps the networks "in range" (they are the scan results), and when the app adds and enables a
 * network it joins it as Android does: with the right password the network becomes the connection
 * (connection info, Wi-Fi as the active network) and the supplicant, network-state and connectivity
 * broadcasts go out; with a wrong password the supplicant reports an authentication error; a network
 * not in range gets no answer (the caller's timeout decides). ConnectivityManager.requestNetwork is only
 * recorded by Robolectric: while Wi-Fi is connected, each recorded network callback is told once (per
 * joined network) that the Wi-Fi network is available, as Android would. It runs on the main looper,
 * so it acts while the test or the example host runs that looper.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.branoro.iot.sdk.Logger;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneWifi {
    private static final String TAG = "PhoneWifi";
    /** How often the helper looks at what the app asked the Wi-Fi service for. */
    private static final long TICK_MS = 50;
    /** Time from enableNetwork to the join's outcome. */
    private static final long ASSOCIATE_MS = 300;

    private final Context app;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** SSID to network, the networks in range. */
    private final Map<String, Network> networks = new LinkedHashMap<String, Network>();
    /** The last enableNetwork request seen (Robolectric makes a new pair per call). */
    private Pair<Integer, Boolean> lastEnable;
    private volatile String currentSsid;
    /** The network joined last and its id: Robolectric's reconnect() overwrites the connection info at once. */
    private Network joined;
    private int joinedId;
    /** Devices told which network the phone is on (they answer discovery only on their own network). */
    private final List<DeviceStandIn> devices = new CopyOnWriteArrayList<DeviceStandIn>();
    private boolean stopped;
    /** Network callbacks already told that the current Wi-Fi network is available. */
    private final Set<ConnectivityManager.NetworkCallback> told = new HashSet<ConnectivityManager.NetworkCallback>();

    /** A network in range. */
    private static final class Network {
        final String ssid;
        final String bssid;
        final String capabilities;
        /** Null for an open network. */
        final String password;

        Network(String ssid, String bssid, String capabilities, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.capabilities = capabilities;
            this.password = password;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            Pair<Integer, Boolean> enable = shadowOf(wifiManager).getLastEnabledNetwork();
            if (enable != null && enable != lastEnable) {
                lastEnable = enable;
                final WifiConfiguration config = shadowOf(wifiManager).getWifiConfiguration(enable.first);
                if (config != null) {
                    // Associating takes the OS a moment; the app registers its receivers meanwhile.
                    main.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attempt(config);
                        }
                    }, ASSOCIATE_MS);
                }
            }
            answerNetworkRequests();
            main.postDelayed(this, TICK_MS);
        }
    };

    /** Starts playing the phone's Wi-Fi for the application of this context (Wi-Fi on, location allowed). */
    public PhoneWifi(Context context) {
        app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        lastEnable = shadowOf(wifiManager).getLastEnabledNetwork();
        main.post(tick);
    }

    /** Stops answering. */
    public void stop() {
        stopped = true;
        main.removeCallbacks(tick);
    }

    /** Puts a network in range (it shows in the scan results); password null for an open network. */
    public synchronized void put(String ssid, String bssid, String capabilities, String password) {
        networks.put(ssid, new Network(ssid, bssid, capabilities, password));
        publishScanResults();
    }

    /** Takes a network out of range (for example a device that left access-point mode). */
    public synchronized void remove(String ssid) {
        networks.remove(ssid);
        publishScanResults();
    }

    /** Keeps the device told which network the phone is on. */
    public void addDevice(DeviceStandIn device) {
        devices.add(device);
        device.phoneNetwork = currentSsid;
        Network n = joined;
        device.phoneRouter = n == null ? null : new String[]{n.ssid, n.bssid, n.password};
    }

    /** The SSID (unquoted) the phone is connected to, or null. */
    public String currentSsid() {
        return currentSsid;
    }

    /**
     * The user joins a network in range by hand (in the system settings): it becomes the connection
     * with the broadcasts Android sends. Must run on the main thread.
     */
    public void join(String ssid) {
        Network network;
        synchronized (this) {
            network = networks.get(ssid);
        }
        if (network == null) {
            throw new IllegalArgumentException("Not in range: " + ssid);
        }
        connect(network, -1);
    }

    /**
     * Android's answer to requestNetwork/registerNetworkCallback: onAvailable(the Wi-Fi network) to
     * each callback not yet told, while Wi-Fi is the connected active network.
     */
    private void answerNetworkRequests() {
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active == null || !active.isConnected() || active.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        android.net.Network wifi = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback
                : new ArrayList<ConnectivityManager.NetworkCallback>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            // Every registered callback is told, whatever request it was registered with; Android
            // calls onAvailable only for callbacks whose request the connected network satisfies.
            if (told.add(callback)) {
                callback.onAvailable(wifi);
            }
        }
    }

    private void publishScanResults() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (Network n : networks.values()) {
            // Every network shows the same signal level, -50 dBm, on the same 2.4 GHz channel
            // (2412 MHz) in this stub, unlike Android, which reports what each scan measured.
            results.add(ShadowScanResult.newInstance(n.ssid, n.bssid, n.capabilities, -50, 2412));
        }
        shadowOf(wifiManager).setScanResults(results);
    }

    /** What the OS does with an enabled network: join it, refuse the password, or find nothing. */
    private void attempt(WifiConfiguration config) {
        // The phone stays on its network until the join succeeds (connect), whatever reconnect() set.
        if (joined != null) {
            shadowOf(wifiManager).setConnectionInfo(wifiInfo(joined, joinedId));
        }
        String ssid = unquote(config.SSID);
        Network network;
        synchronized (this) {
            network = networks.get(ssid);
        }
        if (network == null) {
            Logger.i(TAG, "not in range, no answer: " + ssid);
            return;
        }
        String given = config.preSharedKey != null ? unquote(config.preSharedKey)
                : config.wepKeys != null && config.wepKeys[0] != null ? unquote(config.wepKeys[0]) : null;
        if (network.password != null && !network.password.equals(given)) {
            Logger.i(TAG, "wrong password for " + ssid);
            Intent failed = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            failed.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
            failed.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            app.sendBroadcast(failed);
            return;
        }
        connect(network, config.networkId);
    }

    /** Makes the network the connection and sends the supplicant, network-state and connectivity broadcasts. */
    private void connect(Network network, int networkId) {
        Logger.i(TAG, "joined " + network.ssid);
        told.clear();
        WifiInfo info = wifiInfo(network, networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
        joined = network;
        joinedId = networkId;
        currentSsid = network.ssid;
        for (DeviceStandIn device : devices) {
            device.phoneNetwork = network.ssid;
            device.phoneRouter = new String[]{network.ssid, network.bssid, network.password};
        }
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);

        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED);
        app.sendBroadcast(supplicant);
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        state.putExtra(WifiManager.EXTRA_BSSID, network.bssid);
        state.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        app.sendBroadcast(state);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo);
        app.sendBroadcast(connectivity);
    }

    /** The connection info of a joined network (a new object: Robolectric changes its WifiInfo in place). */
    private static WifiInfo wifiInfo(Network network, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network.ssid); // WifiInfo.getSSID() adds the quotes
        shadowOf(info).setBSSID(network.bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        return info;
    }

    private static String unquote(String s) {
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
