/*
 * Bridges JavaScript actions from a Cordova web view to the MSmart SDK's user and device managers
 * and to Android Wi-Fi, location and permission services. execute maps each action name to a
 * private method, which mostly posts to the UI thread, calls the SDK, turns the returned Bundles
 * into JSON through key alias maps, and answers through the CallbackContext's success channel with
 * a numeric code, failures included. Multi-step flows keep their waiting CallbackContexts in
 * fields: Wi-Fi capability scans, permission prompts, resumed device configuration and a logout
 * held back while cloud data syncs. bindDeviceToAccount and resumeConfigureDevice depend on what
 * addNewDeviceToAccount's callbacks stored, so that action runs first. A connectivity receiver
 * registered at start-up binds the process to Wi-Fi while the current SSID contains a fixed prefix
 * and unbinds it otherwise.
 */
package cn.branoro.cordova.msmart;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every action from the web view, so the pending-callback fields below
 * are shared by all calls. A second call of the same kind made before the first is answered
 * overwrites the stored context, and only the newer caller gets the result.
 */
public class MSmart extends CordovaPlugin {

    /**
     * Set in pluginInitialize. Every UI-thread post, system service lookup and receiver
     * registration in this class goes through it, so none of them can work before pluginInitialize
     * has run.
     */
    private Activity activity = null;
    private static final String TAG = "MSmart_Plugin";
    /**
     * Plugin-side result codes, all negative. They reach JavaScript through the success channel,
     * either as the bare number or as the "code" field of a JSON object, next to the SDK's own
     * codes passed on by emitErrorCode and putErrorCodeInJsonObject.
     */
    private static final int ERROR_ANDROID_NOT_SUPPORT = -1;
    private static final int ERROR_CAPABILITIES_NOT_PROVIDED = -2;
    private static final int ERROR_DEVICE_BOUND_FAILED = -3;
    private static final int ERROR_CONFIGURE_TYPE_NOT_PROVIDED = -4;
    private static final int ERROR_PERMISSION_DENIED = -6;
    private static final int ERROR_GET_CAPABILITIES_FAILED = -7;
    private static final int ERROR_NEED_USER_OPERATION_ENABLE_WIFI = -8;
    private static final int ERROR_NEED_USER_OPERATION_CONNECT_ROUTER = -9;
    private static final int ERROR_NEED_USER_OPERATION_CONNECT_DEVICE_AP = -10;
    private static final int ERROR_NEED_USER_OPERATION_RECONNECT_ROUTER = -11;
    private static final int ERROR_GPS_NOT_ENABLED = -12;
    /**
     * Values returned by getNetWorkState. Only NETWORK_WIFI changes what the connectivity receiver
     * does; mobile and other networks are treated the same way.
     */
    private static final int NETWORK_OHTERS = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;
    /**
     * Request codes given to cordova.requestPermissions. They come back in
     * onRequestPermissionResult and choose what runs once every requested permission is granted.
     */
    private static final int LOCATION_REQ_CODE = 0;
    private static final int EXTERNAL_REQ_CODE = 1;
    /**
     * How long forceUseWifi waits for a Wi-Fi network before going on without it.
     */
    private static final int WIFI_REQUEST_TIMEOUT_MS = 10000;

    /**
     * Gates this class's own log output with a static flag, so the setting is shared by every
     * instance. printLogEnable and onRequestPermissionResult change it together with the SDK's log
     * switch and isLogEnabled.
     */
    private static class LogUtil {
        private static boolean enableLog = true;
        static void d(String s) {
            if (enableLog) {
                Log.d(TAG, s);
            }
        }

        public static void e(String s) {
            if (enableLog) {
                Log.e(TAG, s);
            }
        }

        public static void setEnableLog(boolean enableLog) {
            LogUtil.enableLog = enableLog;
        }
    }

    /**
     * Result of the last successful device configuration, stored by the step callback's onComplete
     * in addNewDeviceToAccount and read by bindDeviceToAccount. It is cleared to null each time a
     * new configuration starts, so a failed run leaves it null.
     */
    private Bundle mConfiguredDeviceInfo;
    /**
     * Aliases applied by jsonToBundle to incoming JSON keys before they reach the SDK.
     * loginWithAccount fills it; entries are never removed and are applied to every later
     * conversion.
     */
    private HashMap<String, String> inputKeyMap;
    /**
     * Aliases applied by bundleToJson to SDK Bundle keys before they reach JavaScript. Each
     * success callback puts its own entries just before converting, and because the map is never
     * cleared, later conversions see every alias set so far, with the last put for a key winning.
     */
    private HashMap<String, String> outputKeyMap;
    /**
     * Lookup table for transformBytesToHexString: the index is a nibble value from 0 to 15, so
     * entry 10 gives 'A' and entry 15 gives 'F'.
     */
    private final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',};
    /**
     * Caller waiting for the current network's security capabilities. Set by
     * doCurrentWifiCapabilities, answered and cleared by answerCapabilities; getWifiCapabilities
     * only answers while it is non-null.
     */
    private CallbackContext mGetCapabilitiesCallbackContext;
    /**
     * Caller waiting for a runtime permission prompt. Both printLogEnable and
     * currentWifiCapabilities store into it, so onRequestPermissionResult answers whichever stored
     * last.
     */
    private CallbackContext mPermissionCallbackContext;
    /**
     * Caller from resumeConfigureDevice. While set, the configuration callbacks in
     * addNewDeviceToAccount send their next outcome here instead of to the original caller and
     * then clear it.
     */
    private CallbackContext mResumeCallbackContext;
    /**
     * Account name from the last successful login, cleared on logout. getShareUserListByDeviceIds
     * compares each user's email with it to drop the logged-in user from the share list.
     */
    private String mLoginEmail;
    /**
     * True while syncCloudData runs inside getDeviceInfoArray; logoutWithCompletion checks it to
     * defer the logout until the sync ends.
     */
    private boolean mSynchronizing;
    /**
     * Last log setting reported by currentLogEnable; it starts true, matching LogUtil's initial
     * flag.
     */
    private boolean isLogEnabled = true;
    /**
     * Logout caller held back during a sync. handleStickyLogout performs the logout, answers this
     * context and clears it once the sync completes or fails.
     */
    private CallbackContext mLogoutDuringSyncCallbackContext;
    /**
     * SDK event listener installed by getPushType. Keeping the reference lets a later getPushType
     * or removePushType unregister exactly this listener.
     */
    private MSmartEventListener mCurrentSDKEventListener;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The alias maps are created here, before any action can run, because jsonToBundle and
        // bundleToJson read them on every conversion.
        inputKeyMap = new HashMap<>();
        outputKeyMap = new HashMap<>();
        /**
         * 其他入参和出参的别名在使用到的地方直接调用
         * inputKeyMap.put()
         * outputKeyMap.put()
         */
        outputKeyMap.put("otaResult", "updateStatus");
        activity = this.cordova.getActivity();

        // Unregistering a receiver that was never registered throws, which is caught and printed.
        // Doing it first means a repeated initialization leaves a single registration of the
        // connectivity receiver instead of two.
        try {
            activity.unregisterReceiver(mWifiSSIDBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here on, every connectivity change runs NetworkBroadcastReceiver.onReceive, which
        // binds or unbinds the process to Wi-Fi depending on the current SSID.
        activity.registerReceiver(mWifiSSIDBroadcastReceiver, connectivityIntentFilter);
    }

    /**
     * Releases the process-wide network binding made by forceUseWifi, so sockets go back to the
     * system default network. It is called from the connectivity receiver whenever the device is
     * not on a Wi-Fi network whose SSID contains the prefix checked below.
     */
    private void unForceUseWifi() {
        String ssid = getCurrentWifiSSID();
        // While still connected to an SSID with this prefix the binding is left in place, so work
        // over that network keeps running.
        if (ssid != null && ssid.contains("Instant_Pot_")) {
            return;
        }
        boolean result = false;
        // API 23 and above use the instance method bindProcessToNetwork; API 21 and 22 use the
        // static setProcessDefaultNetwork. Passing null to either clears the binding. Below API 21
        // neither runs and the logged result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);    // 获取系统服务
            if (manager != null) {
                result = manager.bindProcessToNetwork(null);
            }
            else {
                LogUtil.e("manager null");
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = ConnectivityManager.setProcessDefaultNetwork(null);
        }
        LogUtil.d("unForceUseWifi result: " + result);
    }

    /**
     * Continuation run by forceUseWifi once it has bound to Wi-Fi or given up, so callers can
     * chain their SDK work after the binding step.
     */
    interface ForceUseWifiDoneCallback {
        void action();
    }

    /**
     * Requests a Wi-Fi network from ConnectivityManager and, when one becomes available, binds the
     * whole process to it so later sockets use Wi-Fi even if the system default network is another
     * one. doneCallback, when given, runs after the binding, after onUnavailable, or at once when
     * the manager is absent or CHANGE_NETWORK_STATE is not held, so callers go on in every case
     * that reaches those branches.
     */
    private void forceUseWifi(@Nullable final ForceUseWifiDoneCallback doneCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);    // 获取系统服务
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (manager != null) {
                // requestNetwork needs CHANGE_NETWORK_STATE; without it the request is skipped and
                // the caller continues on whatever network is the default.
                if (cordova.hasPermission(Manifest.permission.CHANGE_NETWORK_STATE)) {
                    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Do request over Wi-Fi.
                            boolean result = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The binding stays in effect for the whole process until
                                // unForceUseWifi passes null, or until the bound network
                                // disappears.
                                result = manager.bindProcessToNetwork(network);
                            }
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                result = ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            LogUtil.d("onAvailable==== bindProcessToNetwork or setProcessDefaultNetwork: " + result);
                            // The callback is unregistered after the first available network, so
                            // the process binds once per forceUseWifi call and later Wi-Fi changes
                            // do not rebind it through this request.
                            manager.unregisterNetworkCallback(this);
                            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    LogUtil.d("current wifi ssid: " + wifiInfo.getSSID() + " id: " + wifiInfo.getNetworkId());
                                }
                                else {
                                    LogUtil.e("wifiInfo null");
                                }
                            }
                            else {
                                LogUtil.e("wifiManager null");
                            }
                            LogUtil.d("onAvailable==== bindProcessToNetwork or setProcessDefaultNetwork: " + network);
                            // doneCallback runs only after the bind call above, so SDK calls made
                            // inside it already go over the bound Wi-Fi network.
                            if (doneCallback != null) {
                                doneCallback.action();
                            }
                        }

                        @Override
                        public void onUnavailable() {
                            // The platform delivers onUnavailable when the request's timeout
                            // passes without a Wi-Fi network, and releases the request itself.
                            super.onUnavailable();
                            LogUtil.e("onUnavailable==== ");
                            if (doneCallback != null) {
                                doneCallback.action();
                            }
                        }
                    };
                    // The request with a timeout is there from API 26 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.requestNetwork(builder.build(), networkCallback, WIFI_REQUEST_TIMEOUT_MS);
                    } else {
                        manager.requestNetwork(builder.build(), networkCallback);
                    }
                }
                else {
                    // Without the permission no binding happens, but doneCallback still runs so
                    // the caller's flow is not left waiting.
                    LogUtil.e("permission not granted");
                    if (doneCallback != null) {
                        doneCallback.action();
                    }
                }
            }
            else {
                LogUtil.e("manager null");
                if (doneCallback != null) {
                    doneCallback.action();
                }
            }
        }
    }

    /**
     * Entry point Cordova calls for each JavaScript exec. The action name picks one private
     * method; arguments are read from fixed positions in args, and a missing or wrongly typed
     * argument makes the getter throw JSONException out of execute before any SDK call. Every
     * known action returns true at once, and its result arrives later through the CallbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LogUtil.d("execute start - action: " + action);
        boolean retValue = true;
        if ("initSDK".equals(action)) {
            // Arguments in order: app ID, app key and app source, each read as a string.
            initSDK(callbackContext, args.getString(0), args.getString(1),args.getString(2));
        } else if ("setupServerAddress".equals(action)) {
            androidNotSupportError(callbackContext);
        } else if ("openHttpsChannel".equals(action)) {
            androidNotSupportError(callbackContext);
        } else if ("printLogEnable".equals(action)) {
            // The argument is read as text and parsed with Boolean.valueOf, which gives true only
            // for "true" in any letter case; "1", "yes" or an empty string all turn logging off.
            printLogEnable(callbackContext, Boolean.valueOf(args.getString(0)));
        } else if ("getMSmartSDKVersion".equals(action)) {
            androidNotSupportError(callbackContext);
        } else if ("currentLogEnable".equals(action)) {
            currentLogEnable(callbackContext);
        } else if ("loginWithAccount".equals(action)) {
            // The third argument must be a JSON object of extra login fields; its keys are renamed
            // through inputKeyMap before reaching the SDK.
            loginWithAccount(callbackContext, args.getString(0), args.getString(1), args.getJSONObject(2));
        } else if ("registerAccount".equals(action)) {
            registerAccount(callbackContext, args.getString(0), args.getString(1), args.getString(2));
        } else if ("logoutWithCompletion".equals(action)) {
            logoutWithCompletion(callbackContext);
        } else if ("resetUserPasswordWithEmail".equals(action)) {
            resetUserPasswordWithEmail(callbackContext, args.getString(0));
        } else if ("modifyUserPassword".equals(action)) {
            modifyUserPassword(callbackContext, args.getString(0), args.getString(1));
        } else if ("searchUserByLoginAccount".equals(action)) {
            searchUserByLoginAccount(callbackContext, args.getString(0));
        } else if ("updateSessionIdCompletion".equals(action)) {
            updateSessionIdCompletion(callbackContext);
        } else if ("queryCurDevice".equals(action)) {
            queryCurDevice(callbackContext);
        } else if ("addNewDeviceToAccount".equals(action)) {
            // Arguments in order: secret key, device SSID, home Wi-Fi SSID, home Wi-Fi BSSID,
            // Wi-Fi password, default device name, encryption type, and a JSON object that must
            // carry "capabilities" and "configureType".
            addNewDeviceToAccount(callbackContext, args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4), args.getString(5), args.getString(6), args.getJSONObject(7));
        } else if ("stopBindDeviceWithCompletion".equals(action)) {
            stopBindDeviceWithCompletion(callbackContext);
        } else if ("bindDeviceToAccount".equals(action)) {
            bindDeviceToAccount(callbackContext);
        } else if ("connectCurDevice".equals(action)) {
            connectCurDevice(callbackContext, args.getString(0));
        } else if ("getDeviceInfoArray".equals(action)) {
            getDeviceInfoArray(callbackContext);
        } else if ("getDeviceInfoAndBindInfoWithDeviceId".equals(action)) {
            getDeviceInfoAndBindInfoWithDeviceId(callbackContext, args.getString(0));
        } else if ("sendDataToCurDevice".equals(action)) {
            sendDataToCurDevice(callbackContext, args.getJSONArray(0));
        } else if ("modifyDeviceInformationWithDeviceId".equals(action)) {
            modifyDeviceInformationWithDeviceId(callbackContext, args.getString(0), args.getString(1), args.getString(2));
        } else if ("getDeviceTypeNameWithDeviceType".equals(action)) {
            getDeviceTypeNameWithDeviceType(callbackContext, args.getString(0));
        } else if ("enableSSIDFormatWithFormatArray".equals(action)) {
            enableSSIDFormatWithFormatArray(callbackContext, args.getJSONArray(0));
        } else if ("queryDeviceOTAState".equals(action)) {
            queryDeviceOTAState(callbackContext, args.getString(0));
        } else if ("startDeviceOTAState".equals(action)) {
            startDeviceOTAState(callbackContext, args.getString(0));
        } else if ("unBindDevieWithDeviceID".equals(action)) {
            unBindDevieWithDeviceID(callbackContext, args.getString(0));
        } else if ("getShareUserListByDeviceIds".equals(action)) {
            getShareUserListByDeviceIds(callbackContext, args.getJSONArray(0));
        } else if ("modifyDeviceMarkWithDeviceId".equals(action)) {
            modifyDeviceMarkWithDeviceId(callbackContext, args.getString(0), args.getString(1), args.getString(2));
        } else if ("resumeConfigureDevice".equals(action)) {
            resumeConfigureDevice(callbackContext);
        } else if ("queryDeviceCurrentVersion".equals(action)) {
            queryDeviceCurrentVersion(callbackContext, args.getString(0));
        } else if ("shareDeviceWithDeviceID".equals(action)) {
            shareDeviceWithDeviceID(callbackContext, args.getString(0), args.getString(1));
        } else if ("responseToShareDeviceWithDeviceID".equals(action)) {
            // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case; any
            // other value throws JSONException.
            responseToShareDeviceWithDeviceID(callbackContext, args.getString(0), args.getString(1), args.getBoolean(2));
        }  else if ("cancelShareDeviceWithDeviceID".equals(action)) {
            cancelShareDeviceWithDeviceID(callbackContext, args.getString(0), args.getString(1));
        } else if ("requestDeviceShareWithDeviceId".equals(action)) {
            requestDeviceShareWithDeviceId(callbackContext, args.getString(0), args.getString(1));
        } else if ("requestDeviceShareResponseWithDeviceId".equals(action)) {
            requestDeviceShareResponseWithDeviceId(callbackContext, args.getString(0), args.getString(1), args.getBoolean(2));
        } else if ("findDeviceInLanWithTimeout".equals(action)) {
            // The scan interval is given in seconds; a missing or non-numeric first argument falls
            // back to 30, and a numeric string such as "45" is converted to 45.
            findDeviceInLanWithTimeout(callbackContext, args.optInt(0, 30));
        } else if ("currentWifiSSID".equals(action)) {
            currentWifiSSID(callbackContext);
        } else if ("currentWifiBSSID".equals(action)) {
            currentWifiBSSID(callbackContext);
        } else if ("getTimezoneIdByTimezoneIdentify".equals(action)) {
            getTimezoneIdByTimezoneIdentify(callbackContext, args.getJSONObject(0));
        } else if ("getTimeZoneIdentify".equals(action)) {
            getTimeZoneIdentify(callbackContext);
        } else if ("asynTimeZone".equals(action)) {
            asynTimeZone(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("getZoneIdentifyByZoneId".equals(action)) {
            getZoneIdentifyByZoneId(callbackContext, args.getString(0));
        } else if ("sendRouterInfo".equals(action)) {
            sendRouterInfo(callbackContext, args.getJSONArray(0));
        } else if ("getPotZoneid".equals(action)) {
            getPotZoneid(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("getPotProductionDate".equals(action)) {
            getPotProductionDate(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("WiFiToSTA".equals(action)) {
            WiFiToSTA(callbackContext, args.getJSONArray(0));
        } else if ("getMuteStatue".equals(action)) {
            getMuteStatue(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("getPotTimer".equals(action)) {
            getPotTimer(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("getPotTime".equals(action)) {
            getPotTime(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("setPotMute".equals(action)) {
            setPotMute(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("setPotTimer".equals(action)) {
            setPotTimer(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("getPotStatue".equals(action)) {
            getPotStatue(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("closeWifi".equals(action)) {
            closeWifi(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("stopCook".equals(action)) {
            stopCook(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("handlePushMessage".equals(action)) {
            handlePushMessage(callbackContext, args.getString(0));
        } else if ("sendDataWithDeviceId".equals(action)) {
            sendDataWithDeviceId(callbackContext, args.getString(0), args.getJSONArray(1));
        } else if ("updateUserPushTokenWithPushToken".equals(action)) {
            updateUserPushTokenWithPushToken(callbackContext, args.getString(0));
        } else if ("pushContentGetWithPushId".equals(action)) {
            pushContentGetWithPushId(callbackContext, args.getString(0));
        } else if ("currentWifiCapabilities".equals(action)) {
            currentWifiCapabilities(callbackContext);
        } else if ("getPushType".equals(action)) {
            getPushType(callbackContext);
        } else if ("removePushType".equals(action)) {
            removePushType(callbackContext);
        } else if ("openSettingPage".equals(action)) {
            openSettingPage(callbackContext);
        }
        else {
            // Returning false makes Cordova report the action as invalid to the JavaScript side;
            // no callback from this class is used for it.
            retValue = false;
        }
        LogUtil.d("execute end - retValue: " + retValue);
        return retValue;
    }

    /**
     * Answers actions not offered on Android with ERROR_ANDROID_NOT_SUPPORT through the success
     * channel, so JavaScript sees -1 as a normal result rather than an error.
     */
    private void androidNotSupportError(final CallbackContext callbackContext) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(ERROR_ANDROID_NOT_SUPPORT);
            }
        });
    }

    /**
     * Starts the SDK with the app credentials and answers 0 right after the call returns; the
     * success value does not depend on any SDK outcome.
     */
    private void initSDK(
        final CallbackContext callbackContext,
        final String appID,
        final String appKey,
        final String appSrc
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application context is passed rather than the activity, so the SDK does not
                // keep the activity instance alive.
                MSmartSDK.getInstance().initSDKWithAppID(cordova.getActivity().getApplicationContext(), appID, appKey, appSrc);
                callbackContext.success(0);
            }
        });
    }

    /**
     * Turns SDK and plugin logging on or off. Turning it on needs WRITE_EXTERNAL_STORAGE; when
     * that is not yet held, the answer is deferred to onRequestPermissionResult, which enables
     * logging only if every requested permission is granted and otherwise answers {code: -6}.
     */
    private void printLogEnable(
        final CallbackContext callbackContext,
        final Boolean enable
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turning logging off never asks for a permission, and turning it on with the
                // permission already held takes the direct path below.
                if (enable && !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPermissionCallbackContext = callbackContext;
                    getWriteExternalStoragePermission();
                }
                else {
                    MSmartSDK.getInstance().enableLog(enable);
                    LogUtil.setEnableLog(enable);
                    isLogEnabled = enable;
                    callbackContext.success(0);
                }

            }
        });
    }

    /**
     * Reports isLogEnabled as a boolean result, reflecting the last change made by printLogEnable
     * or by a granted storage permission request.
     */
    private void currentLogEnable(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.sendPluginResult(
                        new PluginResult(PluginResult.Status.OK, isLogEnabled)
                );
            }
        });
    }

    /**
     * Logs in, then looks the account up to get its user ID, answering {code: 0, userId} only when
     * both SDK calls succeed. A failure in either step is answered with the bare SDK code from
     * emitErrorCode.
     */
    private void loginWithAccount(
        final CallbackContext callbackContext,
        final String account,
        final String password,
        final JSONObject extraDic
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The extraDic keys must be renamed to the SDK names before jsonToBundle. Any
                // other key in extraDic is sent under its own name.
                inputKeyMap.put("kMSServerKeyPushToken", "pushToken");
                inputKeyMap.put("kMSServerKeyAppVNum", "appVNum");
                inputKeyMap.put("kMSServerKeyPhoneModel", "phoneModel");
                inputKeyMap.put("kMSServerKeySystemVersion", "phoneSysVNum");
                Bundle bundle = jsonToBundle(extraDic);
                // pushType is set after the conversion, so a "pushType" key sent from JavaScript
                // is always overwritten with "4".
                bundle.putString("pushType", "4");
                // A JSON null converts to the text "null" in jsonToBundle, because JSONObject.NULL
                // prints as "null"; it is turned into an empty token here so the literal word is
                // not sent.
                if ("null".equals(bundle.getString("pushToken"))) {
                    bundle.putString("pushToken", "");
                }
                // The account name is passed as given; the search below uses the same value, so
                // the user ID belongs to the account just logged in.
                getUserManager().loginWithAccount(account, password, bundle, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        // mLoginEmail is set as soon as the login succeeds, before the user
                        // search, so it holds the account even if the search then fails.
                        mLoginEmail = account;
                        getUserManager().searchUserByAccount(account, new MSmartDataCallback<Bundle>() {
                            @Override
                            public void onComplete(Bundle bundle) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("code", 0);
                                    // The user ID is taken by its SDK key "userID" and placed
                                    // under "userId"; a missing key is passed on as whatever
                                    // Bundle.get returns for it.
                                    jsonObject.put("userId", bundle.get("userID"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callbackContext.success(jsonObject);
                            }

                            @Override
                            public void onError(MSmartErrorMessage errorMessage) {
                                dumpMSmartErrorMessage("loginWithAccount", errorMessage);
                                emitErrorCode(errorMessage, callbackContext);
                            }
                        });
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("loginWithAccount", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    private void registerAccount(
        final CallbackContext callbackContext,
        final String email,
        final String password,
        final String repeatedPassword
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK's third argument is extra registration info, sent as the nickname; the
                // repeated password must not go there.
                getUserManager().registerWithEmail(email, password, null, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("registerWithEmail", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Logs out at once and answers 0, unless getDeviceInfoArray has a sync running. In that case
     * the callback is parked and handleStickyLogout answers it after the sync; a second logout
     * during the same sync replaces the parked callback.
     */
    private void logoutWithCompletion(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSynchronizing) {
                    // answer of logout waits until syncCloudData is done
                    LogUtil.d("synchronizing....");
                    mLogoutDuringSyncCallbackContext = callbackContext;
                }
                else {
                    // mLoginEmail is cleared together with the SDK logout, so the share-list
                    // filter no longer matches any user afterwards.
                    getUserManager().logout();
                    mLoginEmail = null;
                    callbackContext.success(0);
                }
            }
        });
    }

    private void resetUserPasswordWithEmail(
        final CallbackContext callbackContext,
        final String email
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserManager().resetPwdByEmail(email, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("resetPwdByEmail", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * JavaScript passes the new password first and the old one second; the SDK call below takes
     * them in the opposite order.
     */
    private void modifyUserPassword(
        final CallbackContext callbackContext,
        final String newPwd,
        final String oldPwd
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserManager().modifyPassword(oldPwd, newPwd, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                            callbackContext.success(0);
                        }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("modifyPassword", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Looks up a user and answers the converted Bundle with code 0. Its aliases rename SDK keys
     * such as "userID" to "id" and "userEmail" to "email", and these entries stay in outputKeyMap
     * for later conversions.
     */
    private void searchUserByLoginAccount(
        final CallbackContext callbackContext,
        final String account
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserManager().searchUserByAccount(account, new MSmartDataCallback<Bundle>() {
                    @Override
                    public void onComplete(Bundle bundle) {
                        LogUtil.d("searchUserByAccount onComplete - " + bundle);
                        // user info
                        outputKeyMap.put("userID", "id");// string
                        outputKeyMap.put("userNickName", "nickname");// string
                        outputKeyMap.put("userMobile", "mobile");// string
                        outputKeyMap.put("userEmail", "email");// string
                        outputKeyMap.put("userSex", "sex");// int
                        outputKeyMap.put("userAge", "age");// int
                        outputKeyMap.put("userAddress", "address");
                        outputKeyMap.put("userPhone", "phone");
                        outputKeyMap.put("userRegisterTime", "registerTime");
                        outputKeyMap.put("profilePicUrl", "profilePicUrl");
                        outputKeyMap.put("userSignature", "signature");
                        JSONObject jsonObject = bundleToJson(bundle);
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("searchUserByAccount", errorMessage);
                        // Failures come back as a JSON object {code} through the success channel
                        // rather than as a bare number, matching the success shape.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Asks the SDK to refresh the user session and answers 0 or the SDK's error code.
     */
    private void updateSessionIdCompletion(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserManager().updateUserSession(new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("updateUserSession", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Queries the device the phone is directly connected to and answers its converted Bundle with
     * code 0, or {code} with the SDK error.
     */
    private void queryCurDevice(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().queryCurDevice(new MSmartDataCallback<Bundle>() {
                    @Override
                    public void onComplete(Bundle bundle) {
                        LogUtil.d("queryCurDevice onComplete - " + bundle);
                        // These aliases overwrite whatever "deviceID" and the other device keys
                        // were mapped to by earlier queries, for example the "id" set in
                        // getDeviceInfoAndBindInfoWithDeviceId.
                        outputKeyMap.put("deviceID", "deviceId");// 设备id
                        outputKeyMap.put("deviceSN", "deviceSn");// 设备SN
                        outputKeyMap.put("deviceName", "deviceName");// 设备名称
                        outputKeyMap.put("deviceType", "deviceType");// 设备类型
                        outputKeyMap.put("deviceSubType", "deviceSubType");// 设备子类型
                        outputKeyMap.put("deviceSSID", "deviceSsid");
                        outputKeyMap.put("isActivated", "isActivated");
                        outputKeyMap.put("isSecretKeySet", "isSecretKeySet");
                        JSONObject jsonObject = bundleToJson(bundle);
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("queryCurDevice", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Starts configuring a new device onto the home network. forceUseWifi runs first, then on the
     * UI thread any earlier configuration is stopped and the extra fields are checked. The step
     * callback stores the configured device for bindDeviceToAccount and routes each outcome to the
     * caller of resumeConfigureDevice when one is waiting, otherwise to this caller.
     */
    private void addNewDeviceToAccount(
        final CallbackContext callbackContext,
        final String secretKey,
        final String deviceSSID,
        final String wifiSSID,
        final String wifiBSSID,
        final String password,
        final String defaultName,
        final String encryptionType,
        final JSONObject extraDic
    ) {
        // The configuration starts only after forceUseWifi has bound to Wi-Fi or given up, so the
        // SDK's connections prefer the Wi-Fi network.
        forceUseWifi(new ForceUseWifiDoneCallback() {
            @Override
            public void action() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A configuration still running is stopped and any waiting resume caller
                        // is forgotten, so outcomes of the new run cannot go to a caller of the
                        // old one.
                        getDeviceManager().stopConfigureDevice();
                        mResumeCallbackContext = null;
                        try {
                            // Both checks answer with a plain plugin code and return before the
                            // SDK is called; mConfiguredDeviceInfo is not touched on these paths.
                            if (!extraDic.has("capabilities")) {
                                LogUtil.e("Capabilities of Home Wifi is needed!");
                                callbackContext.success(ERROR_CAPABILITIES_NOT_PROVIDED);
                                return;
                            }
                            if (!extraDic.has("configureType")) {
                                LogUtil.e("Configure type is needed!");
                                callbackContext.success(ERROR_CONFIGURE_TYPE_NOT_PROVIDED);
                                return;
                            }
                            String capabilities = extraDic.getString("capabilities");
                            int configureType = extraDic.getInt("configureType");
                            Bundle options = new Bundle();
                            // The options Bundle carries the secret key and the display name to
                            // the SDK under its own key names.
                            options.putString("secretKeySet", secretKey);
                            LogUtil.d("addNewDeviceToAccount deviceName " + defaultName);
                            options.putString("deviceName", defaultName);
                            // Cleared before starting, so bindDeviceToAccount reports
                            // ERROR_DEVICE_BOUND_FAILED unless this run completes.
                            mConfiguredDeviceInfo = null;
                            MSmartStepDataCallback<Bundle> stepDataCallback = new MSmartStepDataCallback<Bundle>() {
                                // Last step reported by the SDK; onError reads it to tell which
                                // manual action the user must take.
                                private int mCurrentStep;
                                @Override
                                public void onStepChanged(int totalStep, int currentStep, Bundle extraData) {
                                    mCurrentStep = currentStep;
                                    LogUtil.d(String.format(Locale.getDefault(), "totalStep: %d, currentStep: %d, extraData: %s", totalStep, currentStep, extraData == null ? "null" : bundleToJson(extraData).toString()));
                                }

                                @Override
                                public void onComplete(Bundle deviceInfo) {
                                    LogUtil.d("startConfigureDevice onComplete - " + deviceInfo);
                                    // The device info is kept for bindDeviceToAccount, which reads
                                    // it in a separate call.
                                    mConfiguredDeviceInfo = deviceInfo;
                                    // A Cordova context accepts one final result; once the
                                    // original caller has had an answer, only a context from
                                    // resumeConfigureDevice can carry the next one, so a waiting
                                    // resume caller takes precedence and is cleared after use.
                                    if (mResumeCallbackContext != null) {
                                        mResumeCallbackContext.success(0);
                                        mResumeCallbackContext = null;
                                    }
                                    else {
                                        callbackContext.success(0);
                                    }
                                }

                                @Override
                                public void onError(MSmartErrorMessage errorMessage) {
                                    dumpMSmartErrorMessage("startConfigureDevice", errorMessage);
                                    // need userOperation: 通过currentStep来区分需要用户进行的操作
                                    Bundle extraData = errorMessage.getExtras();
                                    // Only errors whose extras carry "manualOperation" true are
                                    // mapped to user-action codes; every other error passes on the
                                    // SDK's code.
                                    if (extraData != null && extraData.getBoolean("manualOperation")) {
                                        LogUtil.e("startConfigureDevice - Need user operation currentStep: " + mCurrentStep);
                                        // Step 1 maps to ERROR_NEED_USER_OPERATION_ENABLE_WIFI
                                        // (-8), step 2 to
                                        // ERROR_NEED_USER_OPERATION_CONNECT_DEVICE_AP (-10) and
                                        // step 10 to ERROR_NEED_USER_OPERATION_RECONNECT_ROUTER
                                        // (-11). For example, a manual-operation error right after
                                        // onStepChanged reported step 2 sends -10.
                                        switch (mCurrentStep) {
                                            case 1: {
                                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ERROR_NEED_USER_OPERATION_ENABLE_WIFI);
                                                if (mResumeCallbackContext != null) {
                                                    mResumeCallbackContext.sendPluginResult(pluginResult);
                                                    mResumeCallbackContext = null;
                                                }
                                                else {
                                                    callbackContext.sendPluginResult(pluginResult);
                                                }
                                                break;
                                            }
                                            case 2: {
                                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ERROR_NEED_USER_OPERATION_CONNECT_DEVICE_AP);
                                                if (mResumeCallbackContext != null) {
                                                    mResumeCallbackContext.sendPluginResult(pluginResult);
                                                    mResumeCallbackContext = null;
                                                }
                                                else {
                                                    callbackContext.sendPluginResult(pluginResult);
                                                }
                                                break;
                                            }
                                            case 10: {
                                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ERROR_NEED_USER_OPERATION_RECONNECT_ROUTER);
                                                if (mResumeCallbackContext != null) {
                                                    mResumeCallbackContext.sendPluginResult(pluginResult);
                                                    mResumeCallbackContext = null;
                                                }
                                                else {
                                                    callbackContext.sendPluginResult(pluginResult);
                                                }
                                                break;
                                            }
                                            default: {
                                                // A manual-operation error at any other step is
                                                // passed on with the SDK's own code, chosen as in
                                                // emitErrorCode.
                                                emitErrorCode(errorMessage, mResumeCallbackContext == null ? callbackContext : mResumeCallbackContext);
                                                mResumeCallbackContext = null;
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        // The resume context, if set, takes the error and is
                                        // cleared, so the next resume call must register a fresh
                                        // one.
                                        emitErrorCode(errorMessage, mResumeCallbackContext == null ? callbackContext : mResumeCallbackContext);
                                        mResumeCallbackContext = null;
                                    }
                                }
                            };
                            // Only the home SSID, password, capabilities, configure type, device
                            // SSID and options reach the SDK here.
                            getDeviceManager().startConfigureDevice(wifiSSID, password, capabilities, configureType, deviceSSID, options, stepDataCallback);
                        } catch (JSONException e) {
                            // A configure type that is not an integer counts as not provided.
                            e.printStackTrace();
                            callbackContext.success(ERROR_CONFIGURE_TYPE_NOT_PROVIDED);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops a running device configuration and answers 0 at once; the stop call itself reports no
     * outcome here.
     */
    private void stopBindDeviceWithCompletion(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().stopConfigureDevice();
                callbackContext.success(0);
            }
        });
    }

    /**
     * Answers with the device info stored by the last successful configuration, without calling
     * the SDK. With nothing stored it answers {code: -3}. For example, a stored Bundle {deviceID:
     * "1", deviceType: "X"} becomes {id: "1", applianceType: "X", code: 0}; other keys keep their
     * SDK names.
     */
    private void bindDeviceToAccount(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These aliases go into a map of their own for this result, so aliases set by
                // earlier queries do not rename its other keys.
                HashMap<String, String> bindKeyMap = new HashMap<>();
                bindKeyMap.put("deviceID", "id");
                bindKeyMap.put("deviceType", "applianceType");
                JSONObject jsonObject;
                // A run that failed, was stopped, or never started leaves mConfiguredDeviceInfo
                // null, which gives an object holding only the failure code.
                if (mConfiguredDeviceInfo == null) {
                    jsonObject = new JSONObject();
                }
                else {
                    jsonObject = bundleToJson(mConfiguredDeviceInfo, bindKeyMap);
                }
                try {
                    jsonObject.put("code", mConfiguredDeviceInfo == null ? ERROR_DEVICE_BOUND_FAILED : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }
        });
    }

    /**
     * Connects to the device over its access point using the secret key, binding the process to
     * Wi-Fi first so the SDK's traffic goes over that network; answers 0 or the SDK code.
     */
    private void connectCurDevice(
        final CallbackContext callbackContext,
        final String secretKey
    ) {
        forceUseWifi(new ForceUseWifiDoneCallback() {
            @Override
            public void action() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDeviceManager().connectCurDevice(secretKey, new MSmartCallback() {
                            @Override
                            public void onComplete() {
                                callbackContext.success(0);
                            }

                            @Override
                            public void onError(MSmartErrorMessage errorMessage) {
                                dumpMSmartErrorMessage("connectCurDevice", errorMessage);
                                emitErrorCode(errorMessage, callbackContext);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Syncs cloud data and then lists all devices. The listing runs whether the sync succeeds or
     * fails, so the caller always gets the list or a list error, never a sync error.
     */
    private void getDeviceInfoArray(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the sync call so a logoutWithCompletion arriving meanwhile is parked
                // instead of logging out mid-sync.
                mSynchronizing = true;
                getDeviceManager().syncCloudData(new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        mSynchronizing = false;
                        // The parked logout runs before the device list is fetched, so its caller
                        // is answered as soon as the sync ends.
                        handleStickyLogout();
                        realGetDeviceInfoArray(callbackContext);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("syncCloudData", errorMessage);
                        mSynchronizing = false;
                        handleStickyLogout();
                        realGetDeviceInfoArray(callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Completes a logout that arrived during a sync: logs out, clears the login email, answers 0
     * to the parked caller and drops it. With no parked caller it does nothing.
     */
    private void handleStickyLogout() {
        if (mLogoutDuringSyncCallbackContext != null) {
            LogUtil.d("real logout after sync....");
            getUserManager().logout();
            mLoginEmail = null;
            mLogoutDuringSyncCallbackContext.success(0);
            mLogoutDuringSyncCallbackContext = null;
        }
    }

    /**
     * Fetches every device and answers {code: 0, deviceList} with each Bundle converted through
     * the aliases set below; failures answer {code}.
     */
    private void realGetDeviceInfoArray(final CallbackContext callbackContext) {
        getDeviceManager().getAllDeviceList(new MSmartDataCallback<List<Bundle>>() {
            @Override
            public void onComplete(List<Bundle> list) {
                for (Bundle bundle : list) {
                    LogUtil.d("getAllDeviceList onComplete - " + bundle);
                }
                // In this listing "isActivated" becomes "isActivity" and "isOnline" becomes
                // "isWanOnline", and these entries stay for later conversions until another query
                // changes them.
                outputKeyMap.put("deviceID", "deviceId");// 设备id
                outputKeyMap.put("deviceSN", "deviceSn");// 设备SN
                outputKeyMap.put("deviceName", "deviceName");// 设备名称
                outputKeyMap.put("deviceType", "deviceType");// 设备类型
                outputKeyMap.put("deviceSubType", "deviceSubType");// 设备子类型
                outputKeyMap.put("isActivated", "isActivity");// 激活状态
                outputKeyMap.put("isOnline", "isWanOnline");// 在线状态
                outputKeyMap.put("userId", "bindUserId");// 用户id
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    JSONArray jsonArray = new JSONArray();
                    // An empty device list gives an empty deviceList array with code 0.
                    for(Bundle bundle : list) {
                        JSONObject jsonObj = bundleToJson(bundle);
                        jsonArray.put(jsonObj);
                    }
                    jsonObject.put("deviceList", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }

            @Override
            public void onError(MSmartErrorMessage errorMessage) {
                dumpMSmartErrorMessage("getAllDeviceList", errorMessage);
                JSONObject jsonObject = new JSONObject();
                try {
                    putErrorCodeInJsonObject(errorMessage, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }
        });
    }

    /**
     * Fetches one device by ID and answers its converted Bundle with code 0. Unlike most actions
     * it calls the device manager directly on the thread that ran execute instead of posting to
     * the UI thread.
     */
    private void getDeviceInfoAndBindInfoWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId
    ) {
        getDeviceManager().getDeviceByID(deviceId, new MSmartDataCallback<Bundle>() {
            @Override
            public void onComplete(Bundle bundle) {
                LogUtil.d("getDeviceByID onComplete - " + bundle);
                // These aliases rename the same SDK keys differently from the other device
                // queries, for example "deviceID" to "id" and "deviceSubType" to "modelNumber".
                outputKeyMap.put("deviceID", "id");// 设备id
                outputKeyMap.put("deviceSN", "sn");// 设备SN
                outputKeyMap.put("deviceName", "name");// 设备名称
                outputKeyMap.put("deviceType", "type");// 设备类型
                outputKeyMap.put("deviceSubType", "modelNumber");// subtype 设备型号
                outputKeyMap.put("isActivated", "activeStatus");// 激活状态
                outputKeyMap.put("isOnline", "onlineStatus");// 是否在线
                JSONObject jsonObject = bundleToJson(bundle);
                try {
                    jsonObject.put("code", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }

            @Override
            public void onError(MSmartErrorMessage errorMessage) {
                dumpMSmartErrorMessage("getDeviceByID", errorMessage);
                JSONObject jsonObject = new JSONObject();
                try {
                    putErrorCodeInJsonObject(errorMessage, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }
        });
    }

    /**
     * Sends raw bytes to the directly connected device and answers the reply as decimal strings
     * under "array". For example, input ["0A", "ff"] sends bytes 10 and -1, and a reply of those
     * same bytes comes back as ["10", "255"].
     */
    private void sendDataToCurDevice(
        final CallbackContext callbackContext,
        final JSONArray data
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The byte buffer has one slot per array entry; entries that fail to parse stay 0.
                byte[] sendData = new byte[data.length()];
                transformHexStringsToBytes(data, sendData);
                getDeviceManager().sendDataToDirectDevice(sendData, new MSmartDataCallback<byte[]>() {
                    @Override
                    public void onComplete(byte[] bytes) {
                        LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            jsonObject.put("array", transformBytesToDecimalString(bytes));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("sendDataToDirectDevice", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Changes a device's name and description; answers 0 or the SDK code.
     */
    private void modifyDeviceInformationWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId,
        final String modifiedName,
        final String deviceDescription
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().modifyDeviceInfo(deviceId, modifiedName, deviceDescription, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("modifyDeviceInfo", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Looks up the name of a device type. The single Bundle the SDK returns is wrapped in a
     * one-element array under "array", next to code 0.
     */
    private void getDeviceTypeNameWithDeviceType(
        final CallbackContext callbackContext,
        final String deviceType
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().getDeviceTypeName(deviceType, new MSmartDataCallback<Bundle>() {
                    @Override
                    public void onComplete(Bundle bundle) {
                        LogUtil.d("getDeviceTypeName onComplete - " + bundle);
                        outputKeyMap.put("deviceType", "type");
                        outputKeyMap.put("deviceTypeName", "name");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(bundleToJson(bundle));
                            jsonObject.put("array", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("getDeviceTypeName", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    private void enableSSIDFormatWithFormatArray(
        final CallbackContext callbackContext,
        final JSONArray ssidFormatArray
    ) {
        // do nothing
    }

    /**
     * Queries a device's OTA state and answers {code: 0, list}, one converted object per Bundle;
     * the "otaResult" alias set in pluginInitialize also applies here.
     */
    private void queryDeviceOTAState(
        final CallbackContext callbackContext,
        final String deviceId
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().queryDeviceOTAState(deviceId, new MSmartDataCallback<List<Bundle>>() {
                    @Override
                    public void onComplete(List<Bundle> data) {
                        for (Bundle bundle : data) {
                            LogUtil.d("queryDeviceOTAState onComplete - " + bundle);
                        }
                        // The ota keys become "type", "version", "newVersion" and "rule"; an empty
                        // list gives an empty array.
                        outputKeyMap.put("otaType", "type");
                        outputKeyMap.put("otaVersion", "version");
                        outputKeyMap.put("otaNewVersion", "newVersion");
                        outputKeyMap.put("otaRule", "rule");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < data.size(); i++) {
                            Bundle ota = data.get(i);
                            JSONObject otaJson = bundleToJson(ota);
                            jsonArray.put(otaJson);
                        }
                        try {
                            jsonObject.put("list", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("queryDeviceOTAState", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Starts an OTA update on the given device and answers 0 or the SDK code once the SDK reports.
     */
    private void startDeviceOTAState(
        final CallbackContext callbackContext,
        final String deviceId
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().startDeviceOTA(deviceId, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("startDeviceOTA", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Removes the device from the account through deleteDevice; answers 0 or the SDK code.
     */
    private void unBindDevieWithDeviceID(
        final CallbackContext callbackContext,
        final String deviceId
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().deleteDevice(deviceId, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("deleteDevice", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Lists users sharing the given devices, leaving out the logged-in user. Entries are read as
     * strings, so a numeric ID such as 42 is sent as "42".
     */
    private void getShareUserListByDeviceIds(
        final CallbackContext callbackContext,
        final JSONArray deviceIdArray
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> deviceIds = new ArrayList<String>();
                for (int i = 0; i < deviceIdArray.length(); i++) {
                    try {
                        // A number entry is read as its text, like a string entry.
                        deviceIds.add(deviceIdArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                MSmartDataCallback<List<Bundle>> listMSmartDataCallback = new MSmartDataCallback<List<Bundle>>() {
                    @Override
                    public void onComplete(List<Bundle> data) {
                        // When several entries share the login email, the last one found is kept
                        // here; when none match, it stays null.
                        Bundle loginedUser = null;
                        for (Bundle bundle : data) {
                            LogUtil.d("getDeviceUserList onComplete - " + bundle);
                            if (bundle == null) continue;
                            String email = bundle.getString("userEmail");
                            if (email != null && email.equals(mLoginEmail)) {
                                loginedUser = bundle;
                            }
                        }
                        // List.remove drops the first element equal to loginedUser. With null it
                        // removes the first null entry if the list has one, and otherwise leaves
                        // the list unchanged.
                        data.remove(loginedUser);// 剔除登录用户
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < data.size(); i++) {
                                Bundle user = data.get(i);
                                JSONObject userJson = bundleToJson(user);
                                jsonArray.put(userJson);
                            }
                            jsonObject.put("users", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("getDeviceUserList", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                };
                getDeviceManager().getDeviceUserList(deviceIds, listMSmartDataCallback);
            }
        });
    }

    /**
     * Same SDK call as modifyDeviceInformationWithDeviceId, with the same arguments and answers.
     */
    private void modifyDeviceMarkWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId,
        final String modifiedName,
        final String deviceDescription
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().modifyDeviceInfo(deviceId, modifiedName, deviceDescription, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("modifyDeviceInfo", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Asks the SDK to continue a configuration paused for a manual step, and keeps this caller for
     * the next outcome of the run started by addNewDeviceToAccount.
     */
    private void resumeConfigureDevice(
        final CallbackContext callbackContext
    ) {
        LogUtil.d("resumeConfigureDevice");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().resumeConfigureDevice();
                // Stored after the resume call; the step callback then answers this context once
                // and clears it.
                mResumeCallbackContext = callbackContext;
            }
        });
    }

    /**
     * Queries the current OTA versions of a device and answers {code: 0, list}. Failures answer
     * the bare SDK code instead of a {code} object.
     */
    private void queryDeviceCurrentVersion(
        final CallbackContext callbackContext,
        final String deviceID
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDeviceManager().queryCurrentDeviceOTAVersion(deviceID, new MSmartDataCallback<List<Bundle>>() {
                    @Override
                    public void onComplete(List<Bundle> data) {
                        for (Bundle bundle : data) {
                            LogUtil.d("queryCurrentDeviceOTAVersion onComplete - " + bundle);
                        }
                        // "deviceID" is mapped to itself, which undoes any earlier alias such as
                        // "deviceId" or "id" for later conversions too.
                        outputKeyMap.put("deviceID", "deviceID");
                        outputKeyMap.put("otaType", "type");
                        outputKeyMap.put("otaVersion", "version");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < data.size(); i++) {
                                Bundle otaResult = data.get(i);
                                JSONObject otaResultJson = bundleToJson(otaResult);
                                jsonArray.put(otaResultJson);
                            }
                            jsonObject.put("list", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("queryCurrentDeviceOTAVersion", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }
// 邀请
    private void shareDeviceWithDeviceID(
        final CallbackContext callbackContext,
        final String deviceId,
        final String userEmail
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inviteDeviceUser takes the email first and the device ID second, the reverse of
                // this method's parameters.
                getDeviceManager().inviteDeviceUser(userEmail, deviceId, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("inviteDeviceUser", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }
// 确认邀请
    private void responseToShareDeviceWithDeviceID(
        final CallbackContext callbackContext,
        final String deviceId,
        final String userEmail,
        final boolean isAgreeOrReject
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // confirmDeviceInvitation takes the device ID first; the boolean carries agree or
                // reject as given from JavaScript.
                getDeviceManager().confirmDeviceInvitation(deviceId, userEmail, isAgreeOrReject, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("confirmDeviceInvitation", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    private void cancelShareDeviceWithDeviceID(
        final CallbackContext callbackContext,
        final String deviceId,
        final String userEmail
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // deleteDeviceUser takes the email first, like inviteDeviceUser, and removes that
                // user's share of the device.
                getDeviceManager().deleteDeviceUser(userEmail, deviceId, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("deleteDeviceUser", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }
// 申请分享
    private void requestDeviceShareWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId,
        final String extraMessage
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends a request to share the device, with the extra message passed unchanged;
                // answers 0 or the SDK code.
                getDeviceManager().applyDevice(deviceId, extraMessage, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("applyDevice", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }
// 确认申请
    private void requestDeviceShareResponseWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId,
        final String userEmail,
        final boolean isAgreeOrReject
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Agrees to or rejects a share request from the given user; answers 0 or the SDK
                // code.
                getDeviceManager().confirmDeviceApply(deviceId, userEmail, isAgreeOrReject, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("confirmDeviceApply", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    /**
     * Scans the local network for devices. Each batch of results goes to the same JavaScript
     * callback, as {code: 0, deviceList} with fixed keys read from DeviceModel getters.
     */
    private void findDeviceInLanWithTimeout(
        final CallbackContext callbackContext,
        final int intervalTime
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("scanLanDevice intervalTime " + intervalTime);
                MSmartDataCallback<List<DeviceModel>> listMSmartDataCallback = new MSmartDataCallback<List<DeviceModel>>() {
                    @Override
                    public void onComplete(List<DeviceModel> deviceModels) {
                        LogUtil.d("scanLanDevice onComplete - " + deviceModels.size());
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            JSONArray jsonArray = new JSONArray();
                            for (DeviceModel deviceModel : deviceModels) {
                                JSONObject deviceJson = new JSONObject();
                                deviceJson.put("deviceId", deviceModel.getDeviceId());
                                deviceJson.put("deviceType", deviceModel.getDeviceType());
                                deviceJson.put("deviceSsid", deviceModel.getDeviceSSID());
                                deviceJson.put("deviceSubType", deviceModel.getDeviceSubType());
                                deviceJson.put("deviceSn", deviceModel.getDeviceSN());
                                deviceJson.put("ip", deviceModel.getDeviceIP());
                                // The WPS code is passed under the key "randomNum".
                                deviceJson.put("randomNum", deviceModel.getDeviceWPSCode());
                                jsonArray.put(deviceJson);
                            }
                            jsonObject.put("deviceList", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                        // keepCallback keeps the JavaScript callback open, so every later scan
                        // result reaches it too.
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("scanLanDevice", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An error is sent without keepCallback, which closes the JavaScript
                        // callback; scan results after that are not delivered.
                        callbackContext.success(jsonObject);
                    }
                };
                // The SDK takes milliseconds: the default 30 seconds becomes 30000.
                getDeviceManager().scanLanDevice(1000 * intervalTime, listMSmartDataCallback);
            }
        });
    }

    /**
     * Answers the current Wi-Fi SSID without quotes, or an empty string when none can be read.
     */
    private void currentWifiSSID(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssid = getCurrentWifiSSID();
                if (ssid != null) {
                    callbackContext.success(ssid);
                }
                else {
                    LogUtil.e("ssid null");
                    callbackContext.success("");
                }
            }
        });
    }

    /**
     * Answers the BSSID of the current Wi-Fi connection, or an empty string. The check looks only
     * for a connected active network, so on mobile data the Wi-Fi info is still read and may hold
     * no BSSID.
     */
    private void currentWifiBSSID(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String bssid = null;
                ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);    // 获取系统服务
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getBSSID())) {
                        bssid = wifiInfo.getBSSID();
                    }
                }

                if (bssid != null) {
                    callbackContext.success(bssid);
                }
                else {
                    LogUtil.e("bssid null");
                    callbackContext.success("");
                }
            }
        });
    }

    /**
     * Finds the numeric ID for the phone's time zone in a map from JavaScript keyed by zone ID.
     * For example, with the default zone "Europe/Paris" and a map {"Europe/Paris": {"id": 12}} the
     * answer is 12.
     */
    private void getTimezoneIdByTimezoneIdentify(
        final CallbackContext callbackContext,
        final JSONObject timeZoneList
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timeZoneList != null) {
                    String zoneID = Calendar.getInstance().getTimeZone().getID();
                    LogUtil.d("getTimezoneIdByTimezoneIdentify " + zoneID);
                    if (timeZoneList.has(zoneID)) {
                        try {
                            JSONObject jsonObject = timeZoneList.getJSONObject(zoneID);
                            callbackContext.success(jsonObject.getInt("id"));
                        } catch (JSONException e) {
                            LogUtil.e("getTimezoneIdByTimezoneIdentify " + e);
                            // A missing or non-integer "id", an unknown zone, or a null map are
                            // the only paths that use Cordova's ERROR status in this class.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    } else {
                        LogUtil.e("getTimezoneIdByTimezoneIdentify cannot find " + zoneID);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                } else {
                    LogUtil.e("getTimezoneIdByTimezoneIdentify timeZoneList null");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        });
    }

    /**
     * Answers the default time zone ID, such as "Europe/Paris", as a string.
     */
    private void getTimeZoneIdentify(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String id = Calendar.getInstance().getTimeZone().getID();
                callbackContext.success(id);
            }
        });
    }

    /**
     * Sends time zone bytes to a device and answers 0 on success or 1 on failure, both with OK
     * status.
     */
    private void asynTimeZone(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                // The ID "-1" selects the directly connected device over its access point; any
                // other ID goes through sendDeviceData for that device.
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("asynTimeZone", errorMessage);
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("asynTimeZone", errorMessage);
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                        }
                    });
                }
            }
        });
    }

    /**
     * Echoes its argument back unchanged as the success value.
     */
    private void getZoneIdentifyByZoneId(
        final CallbackContext callbackContext,
        final String zoneIdentify
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.success(zoneIdentify);
            }
        });
    }

    /**
     * Sends router details to the directly connected device and answers 0 on any reply or 1 on
     * error; the reply content is only logged.
     */
    private void sendRouterInfo(
        final CallbackContext callbackContext,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                    @Override
                    public void onComplete(byte[] bytes) {
                        LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("sendRouterInfo", errorMessage);
                        callbackContext.success(1); // error
                    }
                });
            }
        });
    }

    /**
     * Reads a 16-bit zone ID from a device reply. Replies sent by ID also carry "deviceId", so the
     * caller can match answers to devices.
     */
    private void getPotZoneid(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            // zoneId in 21,22
                            try {
                                // Byte 22 is the last one read, so a reply of 22 bytes or fewer
                                // gives code -1.
                                if (bytes.length < 23) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    // Byte 21 is the low byte and byte 22 the high byte. For
                                    // example, byte 21 = 0x34 and byte 22 = 0x12 give 0x1234,
                                    // which is 4660.
                                    int zoneId = ((bytes[22] & 0xFF) << 8) + (bytes[21] & 0xFF);
                                    jsonObject.put("code", 0);
                                    jsonObject.put("zoneId", zoneId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotZoneid", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            // zoneId in 21,22
                            try {
                                if (bytes.length < 23) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int zoneId = ((bytes[22] & 0xFF) << 8) + (bytes[21] & 0xFF);
                                    jsonObject.put("code", 0);
                                    jsonObject.put("zoneId", zoneId);
                                }
                                // deviceId is added on both the short-reply and success paths of
                                // this branch.
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotZoneid", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a production date string from three reply bytes and answers it as "productionDate"
     * with code 0, or code -1 for a short reply or an error.
     */
    private void getPotProductionDate(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // The check needs 23 bytes, though only bytes 18 to 20 are read
                                // below.
                                if (bytes.length < 23) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int year = bytes[18] & 0xFF;
                                    int month = bytes[19] & 0xFF;
                                    int day = bytes[20] & 0xFF;

                                    Calendar ca = Calendar.getInstance();
                                    int currentYear = ca.get(Calendar.YEAR);
                                    // The stored year has two digits; the century part of the
                                    // current year is added, so a stored 7 becomes the seventh
                                    // year of the current century.
                                    year += (currentYear/100) * 100;
                                    // Parts are printed without zero padding in year/month/day
                                    // order, so a month of 5 prints as "5".
                                    String productionDateString = String.format(Locale.getDefault(),"%d/%d/%d", year, month, day);

                                    jsonObject.put("code", 0);
                                    jsonObject.put("productionDate", productionDateString);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotProductionDate", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 23) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int year = bytes[18] & 0xFF;
                                    int month = bytes[19] & 0xFF;
                                    int day = bytes[20] & 0xFF;

                                    Calendar ca = Calendar.getInstance();
                                    int currentYear = ca.get(Calendar.YEAR);
                                    year += (currentYear/100) * 100;
                                    String productionDateString = String.format(Locale.getDefault(),"%d/%d/%d", year, month, day);

                                    jsonObject.put("code", 0);
                                    jsonObject.put("productionDate", productionDateString);
                                }
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotProductionDate", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a switch command to the directly connected device and answers {code: 0} when byte 18
     * of the reply is 0. A reply shorter than 20 bytes, a non-zero byte 18, or an SDK error all
     * answer {code: 1}.
     */
    private void WiFiToSTA(
        final CallbackContext callbackContext,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                    @Override
                    public void onComplete(byte[] bytes) {
                        LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                        JSONObject jsonObject = new JSONObject();
                        try {
                            /**
                             * result in byte18, 0 is ok,else is not ok.
                             */
                            if (bytes.length < 20) {
                                jsonObject.put("code", 1);
                            }
                            else {
                                int result = bytes[18] & 0xFF;
                                if (result == 0) {
                                    jsonObject.put("code", 0);
                                }
                                else {
                                    jsonObject.put("code", 1); // error
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("WiFiToSTA", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Reads the mute flag from bit 5 of reply byte 33 and answers it as "mute" with code 0, or
     * code -1 for a reply shorter than 34 bytes or an error.
     */
    private void getMuteStatue(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 34) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    // Shifting right by 5 and masking with 1 isolates bit 5: 0x20
                                    // gives 1, 0x1F gives 0.
                                    int mute = (bytes[33] >> 5) & 1;
                                    jsonObject.put("code", 0);
                                    jsonObject.put("mute", mute);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getMuteStatue", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 34) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int mute = (bytes[33] >> 5) & 1;
                                    jsonObject.put("code", 0);
                                    jsonObject.put("mute", mute);
                                }
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getMuteStatue", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads two timers from reply bytes 40 to 43, each as an hour byte and a minute byte, and
     * answers both as minutes; a reply shorter than 44 bytes gives code -1.
     */
    private void getPotTimer(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 44) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int b1Hour = bytes[40];
                                    int b1Minute = bytes[41];
                                    // Hours times 60 plus minutes: bytes 2 and 30 give 150.
                                    int timer1 = b1Hour * 60 + b1Minute;
                                    int b2Hour = bytes[42];
                                    int b2Minute = bytes[43];
                                    int timer2 = b2Hour * 60 + b2Minute;

                                    jsonObject.put("code", 0);
                                    jsonObject.put("timer1", timer1);
                                    jsonObject.put("timer2", timer2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotTimer", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 44) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int b1Hour = bytes[40];
                                    int b1Minute = bytes[41];
                                    int timer1 = b1Hour * 60 + b1Minute;
                                    int b2Hour = bytes[42];
                                    int b2Minute = bytes[43];
                                    int timer2 = b2Hour * 60 + b2Minute;

                                    jsonObject.put("code", 0);
                                    jsonObject.put("timer1", timer1);
                                    jsonObject.put("timer2", timer2);
                                }
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotTimer", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads a clock time from reply bytes 23 to 25 and answers it as seconds under "time"; a reply
     * shorter than 26 bytes gives code -1.
     */
    private void getPotTime(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 26) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int hour = bytes[23];
                                    int minute = bytes[24];
                                    int second = bytes[25];
                                    // Hours, minutes and seconds become one count: bytes 1, 2 and
                                    // 3 give 3600 + 120 + 3 = 3723.
                                    int time = hour * 60 * 60 + minute * 60 + second;
                                    jsonObject.put("code", 0);
                                    jsonObject.put("time", time);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotTime", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                if (bytes.length < 26) {
                                    jsonObject.put("code", -1);
                                }
                                else {
                                    int hour = bytes[23];
                                    int minute = bytes[24];
                                    int second = bytes[25];
                                    int time = hour * 60 * 60 + minute * 60 + second;
                                    jsonObject.put("code", 0);
                                    jsonObject.put("time", time);
                                }
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotTime", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", -1);
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a mute command and answers 0 on any reply or the bare SDK code on error; the reply
     * content is only logged.
     */
    private void setPotMute(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.success(0);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("setPotMute", errorMessage);
                            emitErrorCode(errorMessage, callbackContext);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.success(0);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("setPotMute", errorMessage);
                            emitErrorCode(errorMessage, callbackContext);
                        }
                    });
                }

            }
        });
    }

    /**
     * Sends a timer command with the same routing and answers as setPotMute.
     */
    private void setPotTimer(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.success(0);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("setPotTimer", errorMessage);
                            emitErrorCode(errorMessage, callbackContext);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            callbackContext.success(0);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("setPotTimer", errorMessage);
                            emitErrorCode(errorMessage, callbackContext);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches a status reply. The direct path answers decimal strings under "array"; the by-ID
     * path answers hex strings under "hexCmdArray" with the device ID, so callers must read
     * different keys for the two cases.
     */
    private void getPotStatue(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", 0);
                                jsonObject.put("array", transformBytesToDecimalString(bytes));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotStatue", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // Same choice as putErrorCodeInJsonObject: the sub code when it is
                                // positive, otherwise the main code.
                                jsonObject.put("code", errorMessage.getSubErrorCode() > 0 ? errorMessage.getSubErrorCode() : errorMessage.getErrorCode());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", 0);
                                jsonObject.put("hexCmdArray", transformBytesToHexString(bytes));
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("getPotStatue", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", errorMessage.getSubErrorCode() > 0 ? errorMessage.getSubErrorCode() : errorMessage.getErrorCode());
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a command that turns off the device's Wi-Fi and answers 0 when reply byte 11 is 0,
     * otherwise 1; errors also answer 1.
     */
    private void closeWifi(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            /**
                             * result in byte11, 0 is ok,else is not ok.
                             */
                            if (bytes.length < 13) {
                                // A reply shorter than 13 bytes counts as a failure even though
                                // only byte 11 is read.
                                callbackContext.success(1);
                            } else if (bytes[11] == 0) {
                                callbackContext.success(0);
                            } else {
                                callbackContext.success(1);
                            }
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("closeWifi", errorMessage);
                            callbackContext.success(1); // error
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            /**
                             * result in byte11, 0 is ok,else is not ok.
                             */
                            if (bytes.length < 13) {
                                callbackContext.success(1);
                            } else if (bytes[11] == 0) {
                                callbackContext.success(0);
                            } else {
                                callbackContext.success(1);
                            }
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("closeWifi", errorMessage);
                            callbackContext.success(1); // error
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a stop command and answers the reply in the same two shapes as getPotStatue, with
     * errors as a {code} object.
     */
    private void stopCook(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                if (deviceId.equals("-1")) {
                    getDeviceManager().sendDataToDirectDevice(sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDataToDirectDevice onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", 0);
                                jsonObject.put("array", transformBytesToDecimalString(bytes));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("stopCook", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                putErrorCodeInJsonObject(errorMessage, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
                else {
                    getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                        @Override
                        public void onComplete(byte[] bytes) {
                            LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", 0);
                                jsonObject.put("hexCmdArray", transformBytesToHexString(bytes));
                                jsonObject.put("deviceId", deviceId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }

                        @Override
                        public void onError(MSmartErrorMessage errorMessage) {
                            dumpMSmartErrorMessage("stopCook", errorMessage);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                putErrorCodeInJsonObject(errorMessage, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(jsonObject);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hands the raw push payload to the SDK and answers true right after the call returns.
     */
    private void handlePushMessage(
        final CallbackContext callbackContext,
        final String pushInfo
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MSmartSDK.getInstance().handlePushMessage(pushInfo);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            }
        });
    }

    /**
     * Sends bytes to a device by ID and answers the reply as uppercase hex strings under
     * "hexCmdArray", with "deviceId" added on both success and error.
     */
    private void sendDataWithDeviceId(
        final CallbackContext callbackContext,
        final String deviceId,
        final JSONArray sendData
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte[] sendContent = new byte[sendData.length()];
                transformHexStringsToBytes(sendData, sendContent);
                getDeviceManager().sendDeviceData(deviceId, sendContent, new MSmartDataCallback<byte[]>() {
                    @Override
                    public void onComplete(byte[] bytes) {
                        LogUtil.d("sendDeviceData onComplete - " + transformBytesToHexString(bytes));
                        // The hex array built for the log line is built again here; each byte
                        // becomes two characters, so 10 gives "0A".
                        JSONArray jsonArray = transformBytesToHexString(bytes);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                            jsonObject.put("hexCmdArray", jsonArray);
                            jsonObject.put("deviceId", deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("sendDeviceData", errorMessage);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            putErrorCodeInJsonObject(errorMessage, jsonObject);
                            jsonObject.put("deviceId", deviceId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Sends a new push token to the SDK and answers 0 or the SDK code.
     */
    private void updateUserPushTokenWithPushToken(
        final CallbackContext callbackContext,
        final String pushToken
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserManager().updatePushToken(pushToken, new MSmartCallback() {
                    @Override
                    public void onComplete() {
                        callbackContext.success(0);
                    }

                    @Override
                    public void onError(MSmartErrorMessage errorMessage) {
                        dumpMSmartErrorMessage("updatePushToken", errorMessage);
                        emitErrorCode(errorMessage, callbackContext);
                    }
                });
            }
        });
    }

    private void pushContentGetWithPushId(
        final CallbackContext callbackContext,
        final String pushId
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // not supported, always answers code -1
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject);
            }
        });
    }

    /**
     * Reports the security capabilities of the current Wi-Fi network. GPS must be on and both
     * location permissions held; otherwise it answers -12, or waits for a permission prompt whose
     * full grant starts the scan through onRequestPermissionResult.
     */
    private void currentWifiCapabilities(
        final CallbackContext callbackContext
    ) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the GPS provider is checked, so location on by network alone counts as off
                // and answers -12.
                if (!isGpsEnabled()) {
                    // 定位未开启
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", ERROR_GPS_NOT_ENABLED);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callbackContext.success(jsonObject);
                }
                else {
                    // Both coarse and fine location must be held; if either is missing, both are
                    // requested together.
                    if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || !cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) {
                        mPermissionCallbackContext = callbackContext;
                        getLocationPermission();
                    }
                    else {
                        doCurrentWifiCapabilities(callbackContext);
                    }
                }
            }
        });
    }

    /**
     * Registers an SDK event listener that forwards every push event to the same JavaScript
     * callback. The result is the event's extra data converted to JSON, with "pushType" holding
     * the event code.
     */
    private void getPushType(
        final CallbackContext callbackContext
    ) {
        LogUtil.d("getPushType");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A listener from an earlier getPushType is removed first: once replaced here,
                // removePushType could no longer reach it.
                MSmartSDK.getInstance().removeSDKEventListener(mCurrentSDKEventListener);
                // 定义推送交互监听
                mCurrentSDKEventListener = new MSmartEventListener() {
                    @Override
                    public void onSDKEventNotify(MSmartEvent event) {
                        LogUtil.d("onSDKEventNotify");
                        JSONObject jsonObject;
                        if (event != null) {
                            LogUtil.d("event code:" + event.getEventCode());
                            if (event.getEventMessage() != null) {
                                LogUtil.d("event message:" + event.getEventCode());
                            }
                            if (event.getExtraData() != null) {
                                LogUtil.d("extra data: " + event.getExtraData());
                            }
                        }
                        // An event with extras gives its converted extras, one without gives just
                        // pushType, and a null event gives an empty object.
                        if (event != null && event.getExtraData() != null) {
                            jsonObject = bundleToJson(event.getExtraData());
                            try {
                                jsonObject.put("pushType", event.getEventCode());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (event != null) {
                            jsonObject = new JSONObject();
                            try {
                                jsonObject.put("pushType", event.getEventCode());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            jsonObject = new JSONObject();
                        }
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                        // keepCallback keeps the JavaScript callback open so each later event
                        // reaches it.
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                };
                // 进行事件注册
                MSmartSDK.getInstance().registerSDKEventListener(mCurrentSDKEventListener);
            }
        });
    }

    /**
     * Unregisters the listener from getPushType and clears the reference, so another call has
     * nothing left to remove.
     */
    private void removePushType(
        final CallbackContext callbackContext
    ) {
        LogUtil.d("removePushType");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MSmartSDK.getInstance().removeSDKEventListener(mCurrentSDKEventListener);
                mCurrentSDKEventListener = null;
            }
        });
    }

    /**
     * Opens the system Wi-Fi settings screen and answers true at once, without waiting for the
     * user to return.
     */
    private void openSettingPage(
        final CallbackContext callbackContext
    ) {
        LogUtil.d("openSettingPage");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    /**
     * Both getters look up SDK managers by string key and cast them to the expected type.
     */
    private MSmartUserManager getUserManager() {
        return (MSmartUserManager) MSmartSDK.getInstance().getSDKManager("userManager");
    }

    private MSmartUserDeviceManager getDeviceManager() {
        return (MSmartUserDeviceManager) MSmartSDK.getInstance().getSDKManager("deviceManager");
    }

    /**
     * Copies a JSON object into a Bundle with every value stored as a string. For example,
     * {"kMSServerKeyAppVNum": 12} becomes appVNum = "12" once loginWithAccount has put that alias.
     */
    private Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle retValue = new Bundle();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = null;
            try {
                value = jsonObject.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every incoming key is replaced by its inputKeyMap alias; a key with no alias keeps
            // its name, as in bundleToJson.
            key = inputKeyMap.containsKey(key) ? inputKeyMap.get(key) : key;
            // Values are stringified with toString, so numbers, booleans and nested objects all
            // arrive as text and a JSON null arrives as "null".
            retValue.putString(key, value == null ? null : value.toString());
        }
        return retValue;
    }

    /**
     * Uses the shared outputKeyMap, so the result's key names depend on every alias put by earlier
     * callbacks.
     */
    private JSONObject bundleToJson(Bundle bundle) {
        return bundleToJson(bundle, outputKeyMap);
    }

    /**
     * Copies every bundle entry into JSON and renames keys through keyMap. Values are put as
     * they are, except the "data" byte array. An empty bundle gives an empty object.
     */
    private JSONObject bundleToJson(Bundle bundle, HashMap<String, String> keyMap) {
        JSONObject retValue = new JSONObject();
        Set<String> bundleKeySet = bundle.keySet();
        for (String key : bundleKeySet) {
            Object value = bundle.get(key);
            String outputKey = keyMap.get(key);
            // A key with no alias keeps its SDK name. An alias is looked up in keyMap; the shared
            // outputKeyMap's contents depend on which callbacks have run before. For example,
            // "deviceID" maps to "deviceId", "id" or "deviceID" depending on the last caller.
            if (outputKey != null)
                key = outputKey;
            try {
                // The test runs on the key after renaming, so only an entry whose output name is
                // "data" gets the hex conversion, and its value is cast to a byte array.
                if ("data".equals(key)) {
                    value = transformBytesToHexString((byte[]) value);
                    retValue.put(key, value);
                } else {
                    retValue.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retValue;
    }

    private void transformHexStringsToBytes(JSONArray sendData, byte[] sendContent) {
        // sendContent is allocated by every caller with sendData.length() slots, so each index
        // written here is in range.
        for (int i = 0; i < sendData.length(); i++) {
            try {
                // Each array entry is read as a hex byte with optional surrounding spaces, so
                // "1a", " FF " and "0x" entries all go through Integer.decode with a "0x" prefix.
                // Masking with 0xFF keeps only the low eight bits: "1FF" decodes to 511 and is
                // stored as 0xFF. An entry that is not valid hex, such as one that already carries
                // "0x", or a JSONException only skips that slot and leaves the byte at 0.
                int byteValue = Integer.decode("0x" + sendData.getString(i).trim()) & 0xFF;
                sendContent[i] = (byte) byteValue;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each byte into two uppercase hex characters. Negative bytes are shifted into 0 to 255
     * first, so -1 becomes 255 and "FF", and 10 becomes "0A".
     */
    private JSONArray transformBytesToHexString(byte[] bytes) {
        JSONArray jsonArray = new JSONArray();
        for (byte byt : bytes) {
            int byteValue = byt;
            if (byteValue < 0) {
                byteValue = 256 + byteValue;
            }
            // Division by 16 gives the high nibble and the remainder the low one: 171 gives 10 and
            // 11, which print as "AB".
            String hex = "" + HEX_CHARS[(byteValue / 16)] + HEX_CHARS[(byteValue % 16)];
            jsonArray.put(hex);
        }
        return jsonArray;
    }

    /**
     * Turns each byte into its unsigned decimal text: -128 becomes 128 and prints as "128".
     */
    private JSONArray transformBytesToDecimalString(byte[] bytes) {
        JSONArray jsonArray = new JSONArray();
        for (byte byt : bytes) {
            int byteValue = byt;
            if (byteValue < 0) {
                byteValue = 256 + byteValue;
            }
            String decimalString = String.valueOf(byteValue);
            jsonArray.put(decimalString);
        }
        return jsonArray;
    }

    /**
     * Returns the SSID of the current Wi-Fi connection without quotes, or null when there is no
     * connected active network or no readable SSID. For example, "\"Home\"" becomes "Home".
     */
    private String getCurrentWifiSSID() {
        String retValue = null;
        NetworkInfo networkInfo;
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // The active network only has to be connected; its type is not checked here, so Wi-Fi info
        // is read even when mobile data is the active network.
        if(networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // "<unknown ssid>" (not on Wi-Fi, or no location permission) is no SSID.
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()) && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
                String ssid =  wifiInfo.getSSID();
                // strip the surrounding quotes; an SSID that is not UTF-8 comes as hex without them
                if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                retValue = ssid;
            }
        }
        return retValue;
    }

    /**
     * Registered on the application context by doCurrentWifiCapabilities and unregistered by
     * answerCapabilities; each scan-results broadcast in between runs getWifiCapabilities.
     */
    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getWifiCapabilities();
        }
    };

    /**
     * Looks for the current network among the latest scan results and answers the waiting caller
     * with its capabilities string. With no match it starts another scan and the receiver stays
     * registered, so it runs again on the next scan results until a match or the unknown SSID ends
     * the wait.
     */
    private void getWifiCapabilities() {
        JSONObject jsonObject = new JSONObject();
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> networkList = wifiManager.getScanResults();
        // getConnectionInfo returns the SSID in quotes, which is why the comparison below adds
        // quotes around each scan result's SSID: "\"Home\"" matches a scan result whose SSID is
        // Home.
        String currentSSID = wifiManager.getConnectionInfo().getSSID();
        LogUtil.d("getWifiCapabilities currentSSID: " + currentSSID);
        if (currentSSID != null && networkList != null) {
            LogUtil.d("getWifiCapabilities networkList len: " + networkList.size());
            for (ScanResult scanResult : networkList) {
                if (scanResult != null) {
                    LogUtil.d("getWifiCapabilities loop: " + scanResult.SSID);
                    // The scanned SSID must equal the quoted current SSID. A match is only used
                    // while a caller is waiting for the result.
                    if (currentSSID.equals("\"" + scanResult.SSID + "\"") && mGetCapabilitiesCallbackContext != null) {
                        try {
                            String capabilities = scanResult.capabilities;
                            LogUtil.d("doCurrentWifiCapabilities " + capabilities);
                            if (capabilities != null) {
                                jsonObject.put("code", 0);
                                jsonObject.put("capabilities", capabilities);
                            } else {
                                jsonObject.put("code", ERROR_GET_CAPABILITIES_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        answerCapabilities(jsonObject);
                        return;
                    }
                }
            }
        }
        // Off Wi-Fi the platform reports its unknown SSID, which no scan result carries: the
        // waiting caller is answered with a failure instead of scanning again.
        if (WifiManager.UNKNOWN_SSID.equals(currentSSID) && mGetCapabilitiesCallbackContext != null) {
            try {
                jsonObject.put("code", ERROR_GET_CAPABILITIES_FAILED);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            answerCapabilities(jsonObject);
            return;
        }
        // Reached with no match, and also whenever no caller is waiting; the receiver stays
        // registered and handles the next scan results.
        wifiManager.startScan();
    }

    private void answerCapabilities(JSONObject jsonObject) {
        // The scan receiver is removed before answering so that later scan
        // broadcasts do not call getWifiCapabilities again with no caller waiting.
        activity.getApplicationContext().unregisterReceiver(mWifiBroadcastReceiver);
        // Both call sites check that mGetCapabilitiesCallbackContext is set before calling here;
        // it is cleared after answering so later broadcasts find no caller.
        mGetCapabilitiesCallbackContext.success(jsonObject);
        mGetCapabilitiesCallbackContext = null;
    }

// Android 6.0 以上要求动态获取权限
    private void getLocationPermission() {
        // Asks for coarse and fine location; the outcome arrives in onRequestPermissionResult with
        // LOCATION_REQ_CODE.
        cordova.requestPermissions(
            this,
            LOCATION_REQ_CODE,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
        );
    }

    private void getWriteExternalStoragePermission() {
        // Asks for five permissions at once. onRequestPermissionResult enables logging only if
        // every one of them is granted, so a single denial answers {code: -6} and logging stays as
        // it was.
        cordova.requestPermissions(
            this,
            EXTERNAL_REQ_CODE,
            new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.WRITE_SETTINGS
            }
        );
    }

    /**
     * Answers the caller stored in mPermissionCallbackContext. The first denied permission answers
     * {code: -6} and stops; with all granted, the request code decides whether the capability scan
     * starts or logging is enabled.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // With an empty grantResults array no denial is found and the code goes straight to the
        // switch.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", ERROR_PERMISSION_DENIED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPermissionCallbackContext.success(jsonObject);
                return;
            }
        }
        // An unknown request code matches neither case and leaves the stored caller unanswered.
        switch (requestCode) {
            case LOCATION_REQ_CODE:
                doCurrentWifiCapabilities(mPermissionCallbackContext);
                break;
            case EXTERNAL_REQ_CODE:
                MSmartSDK.getInstance().enableLog(true);
                LogUtil.setEnableLog(true);
                isLogEnabled = true;
                mPermissionCallbackContext.success(0);
                break;
        }
    }

    /**
     * Stores the caller, registers the scan receiver and starts a Wi-Fi scan; getWifiCapabilities
     * then answers from the scan results.
     */
    private void doCurrentWifiCapabilities(CallbackContext callbackContext) {
        mGetCapabilitiesCallbackContext = callbackContext;
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before the scan starts so results arriving at once are not
        // missed; it is registered on the application context, which answerCapabilities also uses
        // to unregister it.
        activity.getApplicationContext().registerReceiver(mWifiBroadcastReceiver, intentFilter);
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    /**
     * True only when the GPS provider is enabled; other location providers are not consulted.
     */
    private boolean isGpsEnabled() {
        LocationManager locManager;
        locManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Puts the SDK's sub error code under "code" when it is positive, otherwise the main error
     * code. For example, sub code 0 with main code 3 gives code 3; sub code 5 gives 5.
     */
    private void putErrorCodeInJsonObject(MSmartErrorMessage errorMessage, JSONObject jsonObject) throws JSONException {
        if (errorMessage.getSubErrorCode() > 0) {
            jsonObject.put("code", errorMessage.getSubErrorCode());
        }
        else {
            jsonObject.put("code", errorMessage.getErrorCode());
        }
    }

    /**
     * Same choice of code as putErrorCodeInJsonObject, but sent as a bare number through the
     * success channel.
     */
    private void emitErrorCode(MSmartErrorMessage errorMessage, CallbackContext callbackContext) {
        if (errorMessage.getSubErrorCode() > 0) {
            callbackContext.success(errorMessage.getSubErrorCode());
        }
        else {
            callbackContext.success(errorMessage.getErrorCode());
        }
    }

    /**
     * Logs the error text and, when present, its extras converted through bundleToJson, so the
     * extras appear under the current outputKeyMap aliases.
     */
    private void dumpMSmartErrorMessage(String tag, MSmartErrorMessage msg) {
        LogUtil.e(tag + " " + msg.toString());
        if (msg.getExtras() != null) {
            LogUtil.e(tag + " " + bundleToJson(msg.getExtras()));
        }
    }

    /**
     * Initialized when the instance is built, before pluginInitialize registers it for
     * connectivity changes.
     */
    private BroadcastReceiver mWifiSSIDBroadcastReceiver = new NetworkBroadcastReceiver();
    /**
     * On every connectivity broadcast, binds the process to Wi-Fi when the current SSID contains
     * the prefix below, and releases the binding in all other cases, including mobile data and no
     * network.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = getNetWorkState();
            if (state == NETWORK_WIFI) {
                LogUtil.d("receiver getNetWorkState NETWORK_WIFI");
                String ssid = getCurrentWifiSSID();
                LogUtil.d("receiver ssid: " + ssid);
                // forceUseWifi is given no continuation here; the binding is its only effect.
                if (ssid != null && ssid.contains("Instant_Pot_")) {
                    forceUseWifi(null);
                }
                else {
                    unForceUseWifi();
                }
            } else {
                LogUtil.d("getNetWorkState not NETWORK_WIFI");
                unForceUseWifi();
            }
        }

        /**
         * Classifies the active network as NETWORK_WIFI, NETWORK_MOBILE or NETWORK_OHTERS; with no
         * manager, no active network or a disconnected one the result is NETWORK_OHTERS.
         */
        private int getNetWorkState() {
            int stateCode = NETWORK_OHTERS;
            ConnectivityManager connectivityManager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
                if(networkInfo!=null&&networkInfo.isConnected()) {
                    if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        stateCode = NETWORK_WIFI;
                    }else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        stateCode = NETWORK_MOBILE;
                    }
                    else {
                        LogUtil.e("other type activeNetworkInfo");
                    }
                }
                else {
                    LogUtil.e("activeNetworkInfo null or not connected");
                }
            }
            else {
                LogUtil.e("connectivityManager null");
            }
            return stateCode;
        }
    }
}
