/*
 * Cancels a device share for a user. doInBackground calls the cancel API synchronously and, on
 * success, removes the matching row from the local user-device store. onPostExecute maps a null
 * result to onComplete and an error message to a queued error record plus onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeleteUserDeviceTask extends AsyncTask {

    final UserDeviceManagerImpl service;
    final String userId;
    final String deviceId;
    final MSmartCallback callback;

    DeleteUserDeviceTask(UserDeviceManagerImpl service, String userId, String deviceId, MSmartCallback callback) {
        this.service = service;
        this.userId = userId;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(final Object[] arrParams) {
        ApiResponse ret = service.apiClient.cancelShare(userId, deviceId)
                .execute(null);
        if (ret.getResponse()
                .isSuccess()) {
            Logger.debug("MSmartUserDeviceManager", "Delete device user success!");

            /* Delete from user device table. */
            final Device device = service.deviceTable.findById(deviceId);
            // Remote success stands even when the device or its user-device row is missing
            // locally; those cases are only logged.
            if (device != null) {
                UserDevice userDevice = service.userDeviceStore.queryDeviceByKey(device.deviceSn, userId);
                if (userDevice != null) {
                    // The delete receives a new object holding only the key fields, device SN and
                    // user ID, not the row just queried.
                    userDevice = new UserDevice();
                    userDevice.deviceSn = device.deviceSn;
                    userDevice.userId = userId;
                    service.userDeviceStore.deleteDevice(userDevice);
                    Logger.info("Delete user device success");
                } else {
                    Logger.warn("Delete user device success,but user device not exist in local!");
                }

            } else {
                Logger.warn("Delete user device success,but device not exist in local!");
            }
            // Returning null tells onPostExecute the call succeeded.
            return null;
        } else {
            Logger.warn("MSmartUserDeviceManager", "Delete device user failed: " + ret.getResponse()
                    .toString());
            return ErrorMapper.map(ret.getResponse());
        }
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final MSmartErrorMessage error = (MSmartErrorMessage) result;
        if (error == null) {
            callback.onComplete();
        } else {
            ErrorEventFactory.getInstance();
            // A failure is reported twice: as an error record with code 4 queued on the background
            // task manager, then to the caller.
            ErrorInfo errorInfo = ErrorEventFactory.createError(4,
                    error);
            BackgroundTaskManager.getInstance()
                    .submit(errorInfo);
            callback.onError(error);
        }
    }
}
