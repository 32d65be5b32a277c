/*
 * Lists every device linked to the current user from local storage. doInBackground walks the
 * user's UserDevice rows, joins each with its Device by serial, and adds one Bundle per match to
 * devices. It returns null unconditionally, so onPostExecute calls onComplete with the list, which
 * may be empty.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.List;

final class LoadLocalDevicesTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final MSmartDataCallback callback;
  /**
   * Filled in doInBackground and handed to the callback in onPostExecute; its order follows the
   * rows returned by queryDevicesByUser.
   */
  List<Bundle> devices = new ArrayList<>();

  LoadLocalDevicesTask(UserDeviceManagerImpl userDeviceManager, MSmartDataCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object result) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
    if (errorMessage == null) {
      callback.onComplete(devices);
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    List<UserDevice> userDevices = UserDeviceDao.queryDevicesByUser(UserDeviceManagerImpl.getCurrentUserId());
    for (UserDevice userDevice : userDevices) {
      Device device = userDeviceManager.deviceTable.findBySn(userDevice.deviceSn);
      // A user-device row whose Device is missing is logged and left out rather than failing the
      // whole load.
      if (device == null) {
        Logger.error("The user device no exist in local: " + userDevice.deviceSn);
        continue;
      }
      Bundle item = new Bundle();
      // The serial is stored plain (decrypted when synced), as GetLocalDeviceTask returns it.
      item.putString("deviceSN", device.deviceSn);
      item.putString("deviceName", device.deviceName);
      item.putString("deviceID", device.deviceId);
      item.putString("deviceType", device.deviceType);
      item.putString("deviceSubType", device.deviceSubtype);
      item.putString("deviceSSID", device.deviceSsid);
      item.putString("deviceDes", device.description);
      item.putBoolean("isAdded", true);
      // Unlike the single-device query, each Bundle here also carries userId; the other keys and
      // flags are derived the same way.
      item.putString("userId", UserDeviceManagerImpl.getCurrentUserId());
      item.putBoolean("isActivated", userDevice.bound);
      item.putBoolean("isOnline", device.lanOnline || device.wanOnline);
      item.putBoolean("isDeviceOwner", "1003".equals(userDevice.roleId));
      devices.add(item);
    }
    return null;
  }
}
