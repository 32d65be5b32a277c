/*
 * Base for device configuration processors: it holds the volatile step state, the mode, a
 * main-thread handler, the step callback and a ConfigSession that gathers diagnostics while a run
 * is active. Subclasses supply the prerequisite check, step execution and reset. The session is
 * started, told of each step's begin and end, and then stopped. Between start and stop it builds a
 * JSON record of the Wi-Fi connection, access-point scans and device broadcasts heard during find
 * steps. ConfigStateCode names the step states 1 to 5, and createError builds error messages with
 * a parent and a sub code.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceConfigProcessor implements BaseListener{

    /**
     * Step callbacks ignore their result unless this matches the state they expect; volatile so
     * that a change is seen across threads.
     */
    protected volatile int state;

    protected final Handler handler = new Handler(Looper.getMainLooper());//主线程UI执行

    /**
     * Compared with DeviceConfigManager.ConfigMode.MODE_WIFI in onStepEnd to decide whether a
     * router find step also records scan results.
     */
    protected int mode;

    protected volatile MSmartStepDataCallback<Bundle> dataCallback;

    protected DeviceTypeTable deviceTypeTable = DatabaseManager.getInstance().getDeviceTypeTable();


    public final int getState() {
        return this.state;
    }

    protected abstract boolean checkPrerequisites();

    protected abstract boolean runStep(ConfigData paramData, MSmartStepDataCallback<Bundle> callback);

    protected abstract void reset();

    protected final ConfigSession session = new ConfigSession();
    /**
     * Per-run diagnostics collector; stop, onStepBegin and onStepEnd do nothing unless start has
     * set active, so calls after stop are ignored.
     */
    public final class ConfigSession {

        /**
         * Written out under "BroadcastReceive"; cleared at start, at stop and at each step begin.
         */
        Map<String, DeviceScanResult> devices = new HashMap();
        JSONObject info;
        volatile boolean active;
        private long startTime;
        private DeviceScanner.ScanListener listener = new DeviceCacheListener(this);

        protected ConfigSession() {}

        /**
         * A second start while active keeps the existing record and start time.
         */
        public final void start() {
            if (!this.active) {
                this.active = true;
                this.info = new JSONObject();
                this.devices.clear();
                this.startTime = System.currentTimeMillis();
            }
        }

        /**
         * Returns the run length in milliseconds, or 0 when not active; info becomes null here, so
         * the record has to be read before stop.
         */
        public final long stop() {
            long duration = 0L;
            if (this.active) {
                this.active = false;
                this.info = null;
                DeviceScanner.getInstance().removeListener(this.listener);
                this.devices.clear();
                duration = System.currentTimeMillis() - this.startTime;
            }
            return duration;
        }

        public final void onStepBegin(MSmartDeviceConfigStep step) {
            if (this.active) {
                // The find steps cache the broadcasts heard, which their step end records, while all
                // other steps stop listening; the cache is cleared at every step start.
                switch (step) {
                    default:
                        DeviceScanner.getInstance().removeListener(this.listener);
                        if (this.devices.size() > 0) {
                            this.devices.clear();
                        }
                        break;
                    case FIND_DEVICE_IN_AP:
                    case FIND_DEVICE_IN_ROUTER:
                        this.devices.clear();
                        DeviceScanner.getInstance().addListener(this.listener);
                        break;
                }
            }
        }

        public final void onStepEnd(MSmartDeviceConfigStep step) {
            if (this.active) {
                DeviceScanner.getInstance().removeListener(this.listener);

                // A connection snapshot is stored under "Connection" at every step end; a null
                // supplicant state is recorded as "none".
                WifiInfo wifiInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
                if (wifiInfo != null) {
                    try {
                        JSONObject conn = new JSONObject();
                        String state = wifiInfo.getSupplicantState() == null ? "none" : wifiInfo.getSupplicantState().name();
                        conn.put("SSID", wifiInfo.getSSID()).put("BSSID", wifiInfo.getBSSID()).put("State", state).put("RSSI", wifiInfo.getRssi());
                        this.info.put("Connection", conn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // JSONObject.put replaces an existing key, so each of these entries holds only the
                // latest step's data; a router find step records scans only in MODE_WIFI, and
                // steps not listed add nothing more.
                switch (step) {
                    case FIND_DEVICE_IN_ROUTER:
                        if (DeviceConfigManager.ConfigMode.MODE_WIFI == DeviceConfigProcessor.this.mode) {
                            this.appendScanResults();
                        }
                        this.appendBroadcastDevices();
                        break;
                    case FIND_DEVICE_IN_AP:
                        this.appendBroadcastDevices();
                        break;
                    case CONNECT_DEVICE_AP:
                    case CONNECT_ROUTER:
                    case RECONNECT_ROUTER:
                        this.appendScanResults();
                        break;
                }
            }
        }

        /**
         * Lists each current Wi-Fi scan result with its SSID, capabilities and signal level; an
         * exception is printed and swallowed, so gathering diagnostics does not interrupt the
         * step.
         */
        private void appendScanResults() {
            try {
                List<ScanResult> scanList = ComponentInitializer.getInstance().getWifiController().getScanResults();
                JSONArray list = new JSONArray();
                for (ScanResult result : scanList) {
                    JSONObject scan = new JSONObject();
                    scan.put("SSID", result.SSID).put("cap", result.capabilities).put("level", result.level);
                    list.put(scan);
                }
                this.info.put("ApScanResults", list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes one entry per cached broadcast device, in HashMap iteration order.
         */
        private void appendBroadcastDevices() {
            try {
                JSONArray list = new JSONArray();
                for (DeviceScanResult dev : this.devices.values()) {
                    JSONObject entry = new JSONObject();
                    entry.put("devSSID", dev.deviceSSID)
                            .put("devID", dev.deviceID)
                            .put("devType", dev.deviceType)
                            .put("randomStr", dev.randomCode)
                            .put("udpVersion", dev.udpVersion);
                    list.put(entry);
                }
                this.info.put("BroadcastReceive", list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an error with separate parent and sub codes and null extras, relying on each setter
     * returning the message for chaining.
     */
    protected static MSmartErrorMessage createError(int parentCode, int code, String message) {
        MSmartErrorMessage error = new MSmartErrorMessage();
        error.setErrorCode(parentCode).setSubErrorCode(code).setErrorMessage(message).setExtras(null);
        return error;
    }

    /**
     * Uses code for both parent and sub code, so createError(15616, msg) yields 15616 twice.
     */
    protected static MSmartErrorMessage createError(int code, String message) {
        return DeviceConfigProcessor.createError(code, code, message);
    }

    /**
     * Integer step states stored in state; the step callbacks act only while state equals the
     * value they check.
     */
    public static final class ConfigStateCode {
        public static final int STEP_FIND_IN_AP = 1;
        public static final int STEP_FIND_IN_ROUTER = 2;
        public static final int STEP_CONNECT_ROUTER = 3;
        public static final int STEP_CONNECT_DEVICE_AP = 4;
        public static final int STEP_RECONNECT_ROUTER = 5;
        private static final int[] values = new int[]{1, 2, 3, 4, 5};

        protected ConfigStateCode() {}
    }
}
