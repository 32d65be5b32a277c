package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Looks up a single local device by ID together with the current user's role on it, without any
 * network call.
 */
final class GetLocalDeviceTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final String deviceId;
  final MSmartDataCallback callback;
  Bundle device;

  GetLocalDeviceTask(UserDeviceManagerImpl userDeviceManager,
                     String deviceId,
                     MSmartDataCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object o) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) o;
    if (errorMessage == null) {
      callback.onComplete(device);
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    // 1. get the device from local
    Device d = userDeviceManager.deviceTable.findById(deviceId);
    // Both lookups report the same code 4609, so callers cannot tell a missing device from a
    // missing user binding except by message.
    if (d == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(4609, "Device not exist in local", null);
      Logger.error("Get device by ID failed: " + error.toString());
      return error;
    }
    // 2. get the user device role from local
    UserDevice userDevice = UserDeviceDao.queryDeviceByKey(d.deviceSn, UserDeviceManagerImpl.getCurrentUserId());
    if (userDevice == null) {
      MSmartErrorMessage error = new MSmartErrorMessage(4609, "User device not exist in local", null);
      Logger.error("Get device by ID failed: " + error.toString());
      return error;
    }
    // The Bundle is built only on success; on error the callback gets the error and device stays
    // null.
    this.device = new Bundle();
    // The serial is passed through as stored, with no decryption.
    device.putString("deviceSN", d.deviceSn);
    device.putString("deviceName", d.deviceName);
    device.putString("deviceID", d.deviceId);
    device.putString("deviceType", d.deviceType);
    device.putString("deviceSubType", d.deviceSubtype);
    device.putString("deviceSSID", d.deviceSsid);
    device.putString("deviceDes", d.description);
    device.putBoolean("isAdded", true);
    device.putBoolean("isActivated", userDevice.bound);
    device.putBoolean("isOnline", d.lanOnline || d.wanOnline);
    device.putBoolean("isDeviceOwner", "1003".equals(userDevice.roleId));
    return null;
  }
}
