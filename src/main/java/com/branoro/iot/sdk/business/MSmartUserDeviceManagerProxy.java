/*
 * Checks arguments and login state, then forwards each user and device call to a
 * UserDeviceManagerImpl delegate so that the delegate always runs on the Android main thread. Each
 * forwarding method throws IllegalArgumentException for bad arguments in the caller's thread. Most
 * methods then ask checkLogin, which reads the shared AppConfig login flag and reports a
 * not-logged-in error to the callback. The call is then made directly if the caller is already on
 * the main thread, or posted as a Runnable to the main-looper Handler. getConfigureTypeByQRCode is
 * the one method that returns a value, and it runs in the caller's thread.
 */
package com.branoro.iot.sdk.business;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.AppConfig;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.StringUtils;
import com.branoro.iot.sdk.UserDeviceManagerImpl;
import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.util.List;

/**
 * 用户/设备管理类
 * 设备管理
 */
public class MSmartUserDeviceManagerProxy implements MSmartUserDeviceManager {

    /**
     * Bound to the main looper, so it can be posted to from any thread. The same handler carries
     * both delegate calls and the not-logged-in error callbacks, so both reach the main thread in
     * posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Does the real work for every method. One delegate belongs to each proxy instance, and its
     * methods are only reached on the main thread, except getConfigureTypeByQRCode.
     */
    final MSmartUserDeviceManager manager = new UserDeviceManagerImpl();

    // ======================设备相关接口=====================

    @Override
    public void getAllDeviceList(final MSmartDataCallback<List<Bundle>> callback) {
        Logger.debug("getAllDeviceList");

        // Results come back only through the callback, so a null one is rejected. The test runs
        // before the login check, so a null callback throws even when the user is logged out.
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // When not logged in, checkLogin has already sent CODE_USER_NOT_LOGGED to the callback, so
        // the method only has to return.
        if (!checkLogin(callback)) {
            return;
        }

        // On the main thread the delegate runs synchronously inside this call. From any other
        // thread the work is queued and this method returns before the delegate starts.
        if (StringUtils.isMainThread()) {
            manager.getAllDeviceList(callback);
        } else {
            // The runnable captures the final parameters. Login was checked when this method was
            // called, not when the runnable runs, so a logout in between does not stop the queued
            // call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.getAllDeviceList(callback);
                }
            });
        }
    }

    @Override
    public void getDeviceByID(final String deviceID, final MSmartDataCallback<Bundle> callback) {
        Logger.debug("getDeviceByID");

        // TextUtils.isEmpty treats null and "" the same, so both throw here.
        if (TextUtils.isEmpty(deviceID) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.getDeviceByID(deviceID, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.getDeviceByID(deviceID, callback);
                }
            });
        }
    }

    @Override
    public void getDeviceUserList(final List<String> deviceIdList, final MSmartDataCallback<List<Bundle>> callback) {
        Logger.debug("getDeviceUserList");

        // A null list and a list with no items are both rejected. The list's elements are not
        // checked. The list reference is handed on as is, so if the caller changes the list before
        // a posted call runs, the delegate sees the change.
        if (deviceIdList == null || deviceIdList.isEmpty() || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.getDeviceUserList(deviceIdList, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.getDeviceUserList(deviceIdList, callback);
                }
            });
        }
    }


    @Override
    public void getDeviceUserList(final String deviceID, final MSmartDataCallback<List<Bundle>> callback) {
        Logger.debug("getDevicesUserList");

        // This overload takes a single ID and forwards to the delegate's matching overload.
        if (TextUtils.isEmpty(deviceID) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.getDeviceUserList(deviceID, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.getDeviceUserList(deviceID, callback);
                }
            });
        }
    }

    @Override
    public void deleteDevice(final String deviceID, final MSmartCallback callback) {
        // The ID is logged before it is checked, so a null ID is written to the log as "null" and
        // then the call throws.
        Logger.debug("deleteDevice: " + deviceID);

        if (TextUtils.isEmpty(deviceID) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.deleteDevice(deviceID, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.deleteDevice(deviceID, callback);
                }
            });
        }
    }



    @Override
    public void inviteDeviceUser(final String userAccount, final String deviceID, final MSmartCallback callback) {
        Logger.debug("inviteDeviceUser: " + userAccount + "  deviceID:" + deviceID);

        // Both the account and the device ID must be non-empty. They are passed on in the same
        // order they were received, account first.
        if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(userAccount) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.inviteDeviceUser(userAccount, deviceID, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.inviteDeviceUser(userAccount, deviceID, callback);
                }
            });
        }
    }

    @Override
    public void confirmDeviceApply(final String deviceID, final String account, final boolean accept, final MSmartCallback callback) {
        Logger.debug("confirmDeviceApply: " + account + "  deviceID:" + deviceID);

        // The boolean accept flag has no invalid value, so only the two strings and the callback
        // are checked.
        if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.confirmDeviceApply(deviceID, account, accept, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.confirmDeviceApply(deviceID, account, accept, callback);
                }
            });
        }
    }

    @Override
    public void applyDevice(final String deviceID, final String account, final MSmartCallback callback) {
        Logger.debug("applyDevice: " + account + "  deviceID:" + deviceID);

        // Unlike inviteDeviceUser, this method takes the device ID before the account. The
        // delegate call keeps that order.
        if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.applyDevice(deviceID, account, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.applyDevice(deviceID, account, callback);
                }
            });
        }
    }

    @Override
    public void confirmDeviceInvitation(final String deviceID, final String account, final boolean accept, final MSmartCallback callback) {
        Logger.debug("confirmDeviceInvitation: " + account + "  deviceID:" + deviceID);

        // The checks match confirmDeviceApply. The accept flag is forwarded unchanged.
        if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.confirmDeviceInvitation(deviceID, account, accept, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.confirmDeviceInvitation(deviceID, account, accept, callback);
                }
            });
        }
    }

    @Override
    public void deleteDeviceUser(final String account, final String deviceID, final MSmartCallback callback) {
        Logger.debug("deleteDeviceUser: " + account + "  deviceID:" + deviceID);

        // The parameter order is account, then device ID, and the delegate call must keep it.
        // Swapping the two would not be caught, because both values are only tested for emptiness.
        if (TextUtils.isEmpty(deviceID) || TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.deleteDeviceUser(account, deviceID, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.deleteDeviceUser(account, deviceID, callback);
                }
            });
        }
    }

    // =================================添加(配置)设备相关接口============================================

    @Override
    public void scanLanDevice(final int scanTimeout, final MSmartDataCallback<List<DeviceModel>> callback) {
        Logger.debug("startScanLanDevice");

        // When logged out the error goes to the callback; the callback is never checked for null.
        if (!checkLogin(callback)) {
            return;
        }

        // scanTimeout is forwarded with no range check, so zero or a negative value reaches the
        // delegate as given.
        if (StringUtils.isMainThread()) {
            manager.scanLanDevice(scanTimeout, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.scanLanDevice(scanTimeout, callback);
                }
            });
        }
    }

    @Override
    public void stopScanLanDevice() {
        Logger.debug("startScanLanDevice");

        // No callback is passed, so when logged out the stop request is dropped. Only the error
        // log records it, and no caller is told.
        if (!checkLogin(null)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.stopScanLanDevice();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.stopScanLanDevice();
                }
            });
        }
    }

    @Override
    public void startConfigureDevice(
            final ScanResult result,
            final String password,
            final int configureType,
            final String deviceSsid,
            final Bundle configureExtra,
            final MSmartStepDataCallback<Bundle> callback
    ) {
        Logger.debug("startConfigureDevice");

        // Only the scan result and the callback are required. The password and configureExtra may
        // be null and are forwarded unchanged.
        if (result == null || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // Only the MSC configure type may go without a device SSID; every other type needs a
        // non-empty one. Example: CONFIGURE_TYPE_MSC with a null deviceSsid passes, type 1 with ""
        // throws.
        if (configureType != CONFIGURE_TYPE_MSC && TextUtils.isEmpty(deviceSsid)) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The login check comes after both argument checks, so bad arguments throw even when the
        // user is logged out.
        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.startConfigureDevice(result, password, configureType, deviceSsid, configureExtra, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.startConfigureDevice(result, password, configureType, deviceSsid, configureExtra, callback);
                }
            });
        }
    }

    @Override
    public void startConfigureDevice(
            final String ssid,
            final String password,
            final String security,
            final int configureType,
            final String deviceSsid,
            final Bundle configureExtra,
            final MSmartStepDataCallback<Bundle> callback
    ) {
        Logger.debug("startConfigureDevice");

        // The password and security string may be empty; only the SSID and the callback are
        // required.
        if (TextUtils.isEmpty(ssid) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // The same device-SSID rule applies as in the ScanResult overload, so both entry points
        // accept the same configure types.
        if (configureType != CONFIGURE_TYPE_MSC && TextUtils.isEmpty(deviceSsid)) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            // The security string is forwarded unchanged, including when it is null or empty.
            manager.startConfigureDevice(ssid, password, security, configureType, deviceSsid, configureExtra, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.startConfigureDevice(ssid, password, security, configureType, deviceSsid, configureExtra, callback);
                }
            });
        }
    }

    @Override
    public void resumeConfigureDevice() {
        Logger.debug("resumeConfigureDevice");
        // There is no login check, so a resume is forwarded even when logged out. With no
        // callback, any failure can only surface inside the delegate.
        if (StringUtils.isMainThread()) {
            manager.resumeConfigureDevice();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.resumeConfigureDevice();
                }
            });
        }
    }

    @Override
    public void stopConfigureDevice() {
        Logger.debug("stopConfigureDevice");
        // Like resume, stop skips the login check, so configuration can be stopped after a logout.
        if (StringUtils.isMainThread()) {
            manager.stopConfigureDevice();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.stopConfigureDevice();
                }
            });
        }
    }

    @Override
    public int getConfigureTypeByQRCode(String qrcode) {
        Logger.debug("getConfigureTypeByQRCode: " + qrcode);

        if (TextUtils.isEmpty(qrcode)) {
            throw new IllegalArgumentException("Illegal params!");
        }

        return manager.getConfigureTypeByQRCode(qrcode);
    }

    @Override
    public void getDeviceTypeName(final String deviceType, final MSmartDataCallback<Bundle> callback) {
        Logger.debug("getDeviceTypeName");

        // Both the type string and the callback must be present before the login check.
        if (TextUtils.isEmpty(deviceType) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.getDeviceTypeName(deviceType, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.getDeviceTypeName(deviceType, callback);
                }
            });
        }
    }

    @Override
    public void sendDeviceData(final String deviceId, final byte[] data, final MSmartDataCallback<byte[]> callback) {
        Logger.debug("sendDeviceData");

        // Only the device ID is checked here. The data array may be null or empty, and the
        // callback may be null; all are forwarded as given.
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // If the callback is null and the user is logged out, the call simply returns and nothing
        // is reported.
        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.sendDeviceData(deviceId, data, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.sendDeviceData(deviceId, data, callback);
                }
            });
        }
    }

    @Override
    public void modifyDeviceInfo(final String deviceId, final String deviceName, final String extraInfo, final MSmartCallback callback) {
        Logger.debug("modifyDeviceInfo");

        // The new name and extra info are not checked. Null or empty values reach the delegate
        // unchanged.
        if (TextUtils.isEmpty(deviceId) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.modifyDeviceInfo(deviceId, deviceName, extraInfo, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.modifyDeviceInfo(deviceId, deviceName, extraInfo, callback);
                }
            });
        }
    }

    @Override
    public void sendDataToDirectDevice(final byte[] data, final MSmartDataCallback<byte[]> callback) {
        // At least one byte is required, for example a one-element array passes and new byte[0]
        // throws. There is no login check and no debug log for this method.
        if (data == null || data.length == 0 || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (StringUtils.isMainThread()) {
            manager.sendDataToDirectDevice(data, callback);
        } else {
           // The array reference is posted, not a copy made here, so writes by the caller before
           // the runnable runs reach the delegate.
           handler.post(new Runnable() {
               @Override
               public void run() {
                   manager.sendDataToDirectDevice(data, callback);
               }
           });
        }
    }

    @Override
    public void queryDeviceOTAState(final String deviceId, final MSmartDataCallback<List<Bundle>> callback) {
        Logger.debug("queryDeviceOTAState");

        // The device ID is not checked here. A null or empty ID is forwarded after the login
        // check.
        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.queryDeviceOTAState(deviceId, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.queryDeviceOTAState(deviceId, callback);
                }
            });
        }
    }

    @Override
    public void startDeviceOTA(final String deviceId, final MSmartCallback callback) {
        Logger.debug("startDeviceOTA");

        // As with the OTA state query, the device ID goes to the delegate unchecked.
        if (!checkLogin(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            manager.startDeviceOTA(deviceId, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.startDeviceOTA(deviceId, callback);
                }
            });
        }
    }

    @Override
    public void queryCurrentDeviceOTAVersion(final String deviceId, final MSmartDataCallback<List<Bundle>> callback) {
        Logger.debug("queryDeviceOTAState");
        // This follows the same path as queryDeviceOTAState but calls the version query on the
        // delegate.
        if (!checkLogin(callback)) {
            return;
        }
        if (StringUtils.isMainThread()) {
            manager.queryCurrentDeviceOTAVersion(deviceId, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.queryCurrentDeviceOTAVersion(deviceId, callback);
                }
            });
        }
    }

    @Override
    public void syncCloudData(final MSmartCallback callback) {
        Logger.debug("syncCloudData");

        // 判断是否已经登录
        if (!checkLogin(callback)) {
            return;
        }

        // The callback may be null here. When the user is logged out, a null callback makes
        // checkLogin return false without reporting anything.
        if (StringUtils.isMainThread()) {
            manager.syncCloudData(callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.syncCloudData(callback);
                }
            });
        }
    }

    /**
     * 检测是否登陆，未登录回调
     * @return              是否登录
     */
    private boolean checkLogin(final MSmartErrorCallback callback) {

        // 判断是否已经登录
        if (!AppConfig.getInstance().loggedIn) {
            // CODE_USER_NOT_LOGGED is the login failure code reported to callbacks.
            Logger.error("User not login,please login first!");

            // 在主线程回调错误
            if (callback != null) {
                // On the main thread the error is delivered synchronously, before checkLogin
                // returns. From another thread it is posted, so onError can arrive after the
                // public method has already returned.
                if (StringUtils.isMainThread()) {
                    callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!"
                            , null));
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!"
                                    , null));
                        }
                    });
                }
            }
            // False is returned whether or not an error was reported, because callers use the
            // return value only to stop forwarding.
            return false;
        }

        // Logged in: the caller goes on to forward its request.
        return true;
    }


    @Override
    public void queryCurDevice(final MSmartDataCallback<Bundle> callback) {
        // Unlike most methods here, this query has no login check, so it runs while logged out.
        // The callback is still required.
        Logger.debug("sendDataToBaseServer");

        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (StringUtils.isMainThread()) {
            manager.queryCurDevice(callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.queryCurDevice(callback);
                }
            });
        }
    }

    @Override
    public void connectCurDevice(final String secretKey, final MSmartCallback callback) {
        Logger.debug("sendDataToBaseServer");

        // The key must be 1 to 64 characters; for example a 65-character key throws. The
        // length-zero test is already covered by isEmpty.
        if (TextUtils.isEmpty(secretKey) || (secretKey.length() <= 0 || secretKey.length() > 64) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // No login check is made. The key reaches the delegate only after the length test, and the
        // key itself is not logged.
        if (StringUtils.isMainThread()) {
            manager.connectCurDevice(secretKey, callback);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.connectCurDevice(secretKey, callback);
                }
            });
        }
    }

}
