/*
 * Declares the device operations of the business layer by combining several base interfaces with
 * the public openapi device manager and re-declaring its methods. Nearly every operation is
 * asynchronous and reports through a callback typed by its result, usually a Bundle or a List of
 * Bundles. stopScanLanDevice, stopConfigureDevice and resumeConfigureDevice take no callback, and
 * getConfigureTypeByQRCode returns its int directly.
 */
package com.branoro.iot.sdk.business;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.branoro.iot.sdk.BaseListener;
import com.branoro.iot.sdk.DeviceManagerBase;
import com.branoro.iot.sdk.ManagerBase;
import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.util.List;

public interface MSmartUserDeviceManager extends ManagerBase, BaseListener, DeviceManagerBase, com.branoro.iot.sdk.openapi.MSmartUserDeviceManager {

    @Override
    void getDeviceByID(String deviceId, MSmartDataCallback<Bundle> callback);

    @Override
    void queryCurDevice(MSmartDataCallback<Bundle> callback);

    @Override
    void connectCurDevice(String secretKey, MSmartCallback callback);

    @Override
    void queryDeviceOTAState(String deviceId, MSmartDataCallback<List<Bundle>> callback);

    @Override
    void startDeviceOTA(String deviceId, MSmartCallback callback);

    @Override
    void applyDevice(String deviceId, String remark, MSmartCallback callback);

    @Override
    void confirmDeviceApply(String deviceId, String userId, boolean agree, MSmartCallback callback);

    @Override
    void inviteDeviceUser(String account, String deviceId, MSmartCallback callback);

    @Override
    void confirmDeviceInvitation(String deviceId, String userId, boolean agree, MSmartCallback callback);

    @Override
    void getAllDeviceList(MSmartDataCallback<List<Bundle>> callback);

    @Override
    void deleteDevice(String deviceId, MSmartCallback callback);

    @Override
    void getDeviceUserList(String deviceId, MSmartDataCallback<List<Bundle>> callback);

    @Override
    void modifyDeviceInfo(String deviceId, String deviceName, String description, MSmartCallback callback);

    /**
     * Overload of getDeviceUserList that takes several device ids in one call, beside the
     * single-id form above.
     */
    @Override
    void getDeviceUserList(List<String> deviceIds, MSmartDataCallback<List<Bundle>> callback);

    @Override
    void deleteDeviceUser(String userId, String deviceId, MSmartCallback callback);

    /**
     * Unlike the other queries, results arrive as a List of DeviceModel rather than Bundles.
     */
    @Override
    void scanLanDevice(int timeout, MSmartDataCallback<List<DeviceModel>> callback);

    @Override
    void stopScanLanDevice();

    /**
     * Sends raw bytes to the device named by deviceId and gets raw bytes back;
     * sendDataToDirectDevice below has the same shape but takes no device id.
     */
    @Override
    void sendDeviceData(String deviceId, byte[] data, MSmartDataCallback<byte[]> callback);

    @Override
    void sendDataToDirectDevice(byte[] data, MSmartDataCallback<byte[]> callback);

    /**
     * Configures the device with the router given by ssid, password and security string. The step
     * callback reports progress.
     */
    @Override
    void startConfigureDevice(String ssid, String password, String security, int type, String deviceSsid, Bundle params, MSmartStepDataCallback<Bundle> callback);

    /**
     * Variant that takes the router from a Wi-Fi ScanResult.
     */
    @Override
    void startConfigureDevice(ScanResult result, String password, int type, String deviceSsid, Bundle params, MSmartStepDataCallback<Bundle> callback);

    @Override
    void stopConfigureDevice();

    @Override
    void resumeConfigureDevice();

    @Override
    int getConfigureTypeByQRCode(String qrCode);

    @Override
    void getDeviceTypeName(String deviceType, MSmartDataCallback<Bundle> callback);
}
