/*
 * Renames a device and updates its description, first on the server and then in local storage.
 * doInBackground sends the modify request and waits for its response on the background thread. On
 * success it writes the new values to the device table, the in-memory channel registry and the
 * current user's device row. It returns null for success or an error message. onPostExecute, which
 * AsyncTask runs on the main thread, turns that result into onComplete or onError on the callback.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyDeviceInfoTask extends AsyncTask {
    //设备ID
    final String deviceId;
    //设备名称
    final String deviceName;
    //设备描述
    final String description;
    final UserDeviceManagerImpl manager;
    final MSmartCallback callback;

    ModifyDeviceInfoTask(final UserDeviceManagerImpl manager,
                         final String deviceId,
                         final String deviceName,
                         final String description,
                         MSmartCallback callback) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.description = description;
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A null result is the only success signal from doInBackground; any non-null result is
        // cast to MSmartErrorMessage.
        MSmartErrorMessage error = (MSmartErrorMessage) result;
        if (error == null) {
            callback.onComplete();
        }
        else {
            callback.onError(error);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Executing with a null callback returns the response directly on this thread, so the call
        // must stay inside doInBackground.
        ApiCall modifyRequest = manager.apiClient.modifyAppliance(deviceId, deviceName, description);
        ApiResponse modifyResponse = modifyRequest.execute(null);
        if (modifyResponse.getResponse().isSuccess()) {
            Logger.info("Request modify device info success");
            // The local row is looked up only after the server accepted the change, so a server
            // failure leaves every local copy as it was.
            Device localDevice = manager.deviceTable.findById(deviceId);
            if (localDevice != null) {
                localDevice.deviceName = deviceName;
                localDevice.description = description;
                manager.deviceTable.updateDevice(localDevice);
                // A registry hit gets its name and description updated. A miss inserts the table
                // row.
                Device memoryDevice = DeviceChannelRegistry.getInstance().getDeviceBySn(localDevice.deviceSn);
                if (memoryDevice == null) {
                    DeviceChannelRegistry.getInstance().putDevice(localDevice);
                }
                else {
                    memoryDevice.deviceName = deviceName;
                    memoryDevice.description = description;
                }

                // The user-device row is keyed by SN and the current user id. Only its name is
                // updated, and a missing row is skipped without error.
                final UserDevice userDevice = manager.userDeviceStore.queryDeviceByKey(localDevice.deviceSn, 
                        UserDeviceManagerImpl.getCurrentUserId());
                if (userDevice != null) {
                    userDevice.deviceName = deviceName;
                    manager.userDeviceStore.updateDevice(userDevice);
                }
            }
            else {
                Logger.warning("MSmartUserDeviceManager", "Modify device info,while device not exist in local");
                // The server change has already succeeded here, yet the caller still receives
                // error CODE_DEVICE_NOT_EXIST.
                return new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST, "Device not exist in local!", null);
            }
        }
        else {
            Logger.error("MSmartUserDeviceManager", "Request modify device info failed: " + modifyResponse.getResponse().toString());
            // The server response is mapped to the SDK error that onPostExecute then passes to
            // onError.
            return ErrorMapper.map(modifyResponse.getResponse());
        }
        return null;
    }
}
