package com.branoro.iot.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared state of the device manager: the executor the device tasks run on, the main-thread
 * handler for callbacks, the cloud APIs and the device tables. It receives internal events from
 * the EventDispatcher and hands push messages (event 16387) to the push handler.
 */
public abstract class BaseDeviceManager implements EventHandler {
    /**
     * Parses and dispatches push messages; set by the subclass constructor.
     */
    PushMessageHandler pushHandler;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Executor for the device AsyncTasks.
     */
    final Executor executor = ThreadPools.getExecutor();
    final ApplianceApi apiClient = new ApplianceApi();
    final UserApi userApi = new UserApi();
    /**
     * Null when the database was not initialised before this manager was built; the tables' methods
     * are static, so calls through these fields still work.
     */
    final DeviceTable deviceTable = DatabaseManager.getInstance().getDeviceTable();
    final DeviceTypeTable deviceTypeTable = DatabaseManager.getInstance().getDeviceTypeTable();

    /**
     * The "mode" parameter of a QR code, see getConfigureTypeByQRCode.
     */
    private static final Pattern MODE_PATTERN = Pattern.compile("(?:^|[^A-Za-z0-9_])mode=([^&;,#\\s]+)");

    static String getCurrentUserId() {
        return AppConfig.getInstance().userId;
    }

    @Override
    public MSmartErrorMessage handleEvent(MSmartEvent event) {
        return handleInternalEvent(event);
    }

    /**
     * Handles the events no subclass case took: 16387 carries a raw push message and goes to the
     * push handler; every other event yields null.
     */
    public MSmartErrorMessage handleInternalEvent(MSmartEvent event) {
        // pushHandler is null until the subclass constructor sets it, so a push arriving before
        // then yields null.
        if (event.eventCode == 16387 && pushHandler != null) {
            return pushHandler.handleEvent(event);
        }
        return null;
    }

    /**
     * Returns the cached Wi-Fi scan result whose SSID, without quotes, equals the given SSID
     * without quotes, or null when there is none.
     */
    ScanResult findScanResult(String ssid) {
        WifiManager wifiManager = (WifiManager) AppConfig.getInstance().context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager == null ? null : wifiManager.getScanResults();
        if (scanResults == null || TextUtils.isEmpty(ssid)) {
            return null;
        }
        // Either side may carry surrounding quotes; the SSIDs are compared without them. The first
        // match wins, so several access points with one SSID give the first in the list.
        String target = StringUtils.stripQuotes(ssid);
        for (ScanResult scanResult : scanResults) {
            if (target.equals(StringUtils.stripQuotes(scanResult.SSID))) {
                return scanResult;
            }
        }
        return null;
    }

    /**
     * Reads the configure type from a QR code. The code carries it as the value of a "mode"
     * parameter (for example "https://host/path?sn=...&mode=6101" or "mode=0x17D6;sn=..."),
     * either as the decimal or "0x" hex code of MSmartConstant, or as the constant's name suffix
     * ("ap", "msc", "one_ap", "one_msc", any case). Anything else is CONFIGURE_TYPE_UNKNOWN.
     */
    public int getConfigureTypeByQRCode(String qrCode) {
        // qrCode must not be null, as Pattern.matcher throws on null. MODE_PATTERN needs "mode="
        // at the start or after a non-word character, so "submode=1" does not match, and the value
        // stops at & ; , # or whitespace: "?sn=1&mode=0x17D6#x" gives "0x17D6".
        Matcher matcher = MODE_PATTERN.matcher(qrCode);
        if (!matcher.find()) {
            return MSmartConstant.CONFIGURE_TYPE_UNKNOWN;
        }
        // Lowercased, so the names and the "0x" prefix match in any case; "0X17D6" works too.
        String mode = matcher.group(1).toLowerCase();
        int type;
        if ("ap".equals(mode)) {
            type = MSmartConstant.CONFIGURE_TYPE_AP;
        } else if ("msc".equals(mode)) {
            type = MSmartConstant.CONFIGURE_TYPE_MSC;
        } else if ("one_ap".equals(mode)) {
            type = MSmartConstant.CONFIGURE_TYPE_ONE_AP;
        } else if ("one_msc".equals(mode)) {
            type = MSmartConstant.CONFIGURE_TYPE_ONE_MSC;
        } else {
            try {
                // Numbers beyond the int range, such as "0xffffffff", throw here and count as
                // unknown.
                type = mode.startsWith("0x") ? Integer.parseInt(mode.substring(2), 16) : Integer.parseInt(mode);
            } catch (NumberFormatException e) {
                Logger.warn("Unknown configure mode in QR code: " + qrCode);
                return MSmartConstant.CONFIGURE_TYPE_UNKNOWN;
            }
        }
        // A number that parses but is none of the four codes is still UNKNOWN.
        if (type == MSmartConstant.CONFIGURE_TYPE_AP || type == MSmartConstant.CONFIGURE_TYPE_MSC
                || type == MSmartConstant.CONFIGURE_TYPE_ONE_AP || type == MSmartConstant.CONFIGURE_TYPE_ONE_MSC) {
            return type;
        }
        return MSmartConstant.CONFIGURE_TYPE_UNKNOWN;
    }
}
