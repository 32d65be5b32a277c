/*
 * Builds a Bundle describing one device from local storage only, with no network call.
 * doInBackground finds the Device by id, then the current user's UserDevice row by serial, and
 * fills the device field. onPostExecute delivers that Bundle or the error to the callback. Both
 * lookups must succeed, and either miss returns CODE_DEVICE_NOT_EXIST.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetLocalDeviceTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final String deviceId;
  final MSmartDataCallback callback;
  /**
   * Set only on the success path; it stays null when an error is returned.
   */
  Bundle device;

  GetLocalDeviceTask(UserDeviceManagerImpl userDeviceManager,
                     String deviceId,
                     MSmartDataCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object result) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
    if (errorMessage == null) {
      callback.onComplete(device);
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    // 1. get the device from local
    Device localDevice = userDeviceManager.deviceTable.findById(deviceId);
    if (localDevice == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST, "Device not exist in local", null);
      Logger.error("Get device by ID failed: " + error.toString());
      return error;
    }
    // 2. get the user device role from local
    UserDevice userDevice = UserDeviceDao.queryDeviceByKey(localDevice.deviceSn, UserDeviceManagerImpl.getCurrentUserId());
    if (userDevice == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST, "User device not exist in local", null);
      Logger.error("Get device by ID failed: " + error.toString());
      return error;
    }
    this.device = new Bundle();
    device.putString("deviceSN", localDevice.deviceSn);
    device.putString("deviceName", localDevice.deviceName);
    device.putString("deviceID", localDevice.deviceId);
    device.putString("deviceType", localDevice.deviceType);
    device.putString("deviceSubType", localDevice.deviceSubtype);
    device.putString("deviceSSID", localDevice.deviceSsid);
    device.putString("deviceDes", localDevice.description);
    // isAdded is always true because only devices found in both local tables reach here. isOnline
    // is true if either the LAN or the WAN flag is set, and isDeviceOwner is true only for role id
    // "1003", compared case-sensitively.
    device.putBoolean("isAdded", true);
    device.putBoolean("isActivated", userDevice.bound);
    device.putBoolean("isOnline", localDevice.lanOnline || localDevice.wanOnline);
    device.putBoolean("isDeviceOwner", "1003".equals(userDevice.roleId));
    return null;
  }
}
