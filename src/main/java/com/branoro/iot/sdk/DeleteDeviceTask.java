/*
 * Deletes one device for the current user as an AsyncTask. doInBackground looks up the local
 * device and the user's role for it, then asks the server to drop the link. On success it removes
 * the local user-device row and the channel registry entry. It returns null for success or an
 * MSmartErrorMessage, and onPostExecute turns that into onComplete or onError. The stored role id
 * decides which server call runs.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeleteDeviceTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final String deviceId;
  final MSmartCallback callback;

  DeleteDeviceTask(UserDeviceManagerImpl userDeviceManager,
                   String deviceId,
                   MSmartCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object result) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
    if (errorMessage == null) {
      callback.onComplete();
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    // 1. get the device from local
    Device device = userDeviceManager.deviceTable.findById(deviceId);
    // A deviceId absent from deviceTable stops here before any network call; a missing user-device
    // row below fails with the same code and message.
    if (device == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST, "Device not exist in local", null);
      Logger.error("Delete device failed as device not exist in local: " + error.toString());
      return error;
    }
    // 2. get the user device role from local
    UserDevice userDevice = UserDeviceDao.queryDeviceByKey(device.deviceSn, UserDeviceManagerImpl.getCurrentUserId());
    if (userDevice == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST, "Device not exist in local", null);
      Logger.error("Delete device failed as device not exist in local: " + error.toString());
      return error;
    }
    ApiResponse apiResponse;
    // Role id "1003", compared case-insensitively, unbinds the appliance directly; any other role
    // first fetches bind info to learn a userId, then cancels the share for that userId and this
    // device.
    if ("1003".equalsIgnoreCase(userDevice.roleId)) {
      apiResponse = userDeviceManager.apiClient
          .unbindAppliance(deviceId)
          .execute(null);
    } else {
      ApiResponse bindInfoResponse = userDeviceManager.apiClient
          .getBindInfo(deviceId)
          .execute(null);
      // A failed bind-info lookup returns its mapped error and skips cancelShare entirely.
      if (!bindInfoResponse.getResponse().isSuccess()) {
        Logger.error("MSmartUserDeviceManager", "Delete device failed: " + bindInfoResponse.getResponse().toString());
        return ErrorMapper.map(bindInfoResponse.getResponse());
      }
      BindInfoResponse bindInfo = (BindInfoResponse) bindInfoResponse.getResponse().data;
      String userId = bindInfo.userId;
      apiResponse = userDeviceManager.apiClient
          .cancelShare(userId, deviceId)
          .execute(null);
    }

    // Local rows are removed only after the server call succeeds, so a failed call leaves the
    // user-device row and the channel registry entry in place.
    if (apiResponse.getResponse().isSuccess()) {
      // 3. delete local user device
      Logger.info("MSmartUserDeviceManager", "Delete device success!");
      userDeviceManager.userDeviceStore.deleteDevice(userDevice);
      DeviceChannelRegistry.getInstance().removeDevice(device.deviceSn);
      return null;
    }
    Logger.error("MSmartUserDeviceManager", "Delete device failed: " + apiResponse.getResponse().toString());
    return ErrorMapper.map(apiResponse.getResponse());
  }
}
