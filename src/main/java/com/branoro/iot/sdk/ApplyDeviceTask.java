/*
 * Answers a device share request off the main thread. doInBackground calls the share-response API
 * synchronously and, on success of an accepted request, writes the sharing user's record into the
 * local user-device store. It returns null on success or a mapped MSmartErrorMessage on failure,
 * and onPostExecute turns that result into the caller's onComplete or onError on the main thread.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApplyDeviceTask extends AsyncTask {

    final UserDeviceManagerImpl service;
    final String deviceId;
    final String userId;
    final boolean accepted;
    final MSmartCallback callback;

    ApplyDeviceTask(UserDeviceManagerImpl service, String deviceId, String userId, boolean accepted, MSmartCallback callback) {
        this.service = service;
        this.deviceId = deviceId;
        this.userId = userId;
        this.accepted = accepted;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // execute(null) runs the request on this worker thread, so the result is known before any
        // local table is touched.
        final ApiResponse apiResponse = service.apiClient.respondShareRequest(deviceId, userId, accepted)
                .execute(null);
        if (apiResponse.getResponse()
                .isSuccess()) {
            Logger.debug("MSmartUserDeviceManager", "Response device apply success!");
            // A refused request changes nothing locally; only an accepted one is mirrored.
            if (accepted) {
                /* Insert or update user device table. */
                final Device device = service.deviceTable.findById(deviceId);
                // The local row needs the device's SN and name, so a device missing from the
                // device table is only logged and the call still counts as success.
                if (device != null) {
                    UserDevice userDevice = service.userDeviceStore.queryDeviceByKey(device.deviceSn,
                            userId);
                    // Rows are keyed by device SN and user ID; a missing row is created, and an
                    // existing one gets the current name, the bound flag and the same fixed role
                    // ID as an insert.
                    if (userDevice == null) {
                        userDevice = new UserDevice();
                        userDevice.deviceSn = device.deviceSn;
                        userDevice.userId = userId;
                        userDevice.deviceName = device.deviceName;
                        userDevice.bound = true;
                        userDevice.roleId = "1004";
                        service.userDeviceStore.insertDevice(userDevice);
                    } else {
                        userDevice.deviceName = device.deviceName;
                        userDevice.bound = true;
                        userDevice.roleId = "1004";
                        service.userDeviceStore.updateDevice(userDevice);
                    }
                } else {
                    Logger.error("MSmartUserDeviceManager",
                            "Response user device application while device not exist in local");
                }
            } else {
                Logger.debug("MSmartUserDeviceManager", "Refuse user device application!");
            }
            // null is the success signal that onPostExecute reads.
            return null;
        } else {
            Logger.warn("MSmartUserDeviceManager",
                    "Response device apply failed: " + apiResponse.getResponse()
                            .toString());
            return ErrorMapper.map(apiResponse.getResponse());
        }
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // doInBackground returns only null or an MSmartErrorMessage, so this cast holds.
        final MSmartErrorMessage error = (MSmartErrorMessage) result;
        if (error == null) {
            callback.onComplete();
        } else {
            ErrorEventFactory.getInstance();
            // Before the caller hears of the failure, an error record built with code 4 is queued
            // on the background task manager.
            ErrorInfo errorInfo = ErrorEventFactory.createError(4,
                    error);
            BackgroundTaskManager.getInstance()
                    .submit(errorInfo);
            callback.onError(error);
        }
    }
}
