/*
 * Fetches the users a single device is shared with. doInBackground wraps deviceId in a one-element
 * list for listShareUsers, turns each share user into a Bundle in deviceShares, and returns null
 * on success or a mapped error. onPostExecute then passes deviceShares or the error to the
 * callback.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.List;

final class GetDeviceShareListTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final String deviceId;
  final MSmartDataCallback callback;
  /**
   * Filled on the background thread and read in onPostExecute; it stays empty when the server
   * returns no list, so the callback then gets an empty list, not null.
   */
  List<Bundle> deviceShares = new ArrayList<>();

  GetDeviceShareListTask(UserDeviceManagerImpl userDeviceManager,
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
      callback.onComplete(deviceShares);
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    List<String> deviceIds = new ArrayList<>();
    deviceIds.add(deviceId);
    ApiResponse apiResponse = userDeviceManager.apiClient
        .listShareUsers(deviceIds)
        .execute(null);
    if (apiResponse.getResponse().isSuccess()) {
      Logger.info("Request device share list success! ");
      ShareUserListResult data = (ShareUserListResult) apiResponse.getResponse().data;
      if (data.list == null || data.list.isEmpty()) {
        // 返回空的共享用户列表
        return null;
      }
      // Null entries are skipped; each Bundle carries the keys userEmail, userMobile,
      // userNickName, userID and deviceID, and deviceID is taken from applianceId.
      for (ShareUserListResult.ShareUser shareUser : data.list) {
        if (shareUser == null) {
          continue;
        }
        Bundle item = new Bundle();
        item.putString("userEmail", shareUser.email);
        item.putString("userMobile", shareUser.mobile);
        item.putString("userNickName", shareUser.nickname);
        item.putString("userID", shareUser.id);
        item.putString("deviceID", shareUser.applianceId);
        deviceShares.add(item);
      }
      return null;
    }
    Logger.warn("Request device share list failed: " + apiResponse.getResponse().toString());
    return ErrorMapper.map(apiResponse.getResponse());
  }
}
