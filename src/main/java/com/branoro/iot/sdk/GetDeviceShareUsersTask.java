/*
 * Same flow as the single-device share query, but for a caller-supplied list of device ids passed
 * straight to listShareUsers, so one request returns share users across all of them. Results go
 * into shareUsers as Bundles, and onPostExecute hands that list, or the mapped error, to the
 * callback.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.List;

final class GetDeviceShareUsersTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  /**
   * Raw List passed unchanged to listShareUsers; its contents are not checked here.
   */
  final List deviceIds;
  final MSmartDataCallback callback;
  List<Bundle> shareUsers = new ArrayList<>();

  GetDeviceShareUsersTask(UserDeviceManagerImpl userDeviceManager,
                          List deviceIds,
                          MSmartDataCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.deviceIds = deviceIds;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object result) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
    if (errorMessage == null) {
      callback.onComplete(shareUsers);
    } else {
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    ApiResponse apiResponse = userDeviceManager.apiClient
        .listShareUsers(deviceIds)
        .execute(null);
    if (apiResponse.getResponse().isSuccess()) {
      Logger.info("MSmartUserDeviceManager", "Request all device share user list success! ");
      ShareUserListResult data = (ShareUserListResult) apiResponse.getResponse().data;
      // A missing or empty list still counts as success: shareUsers stays empty and onComplete
      // receives that empty list.
      if (data.list == null || data.list.isEmpty()) {
        // 返回空的共享用户列表
        return null;
      }
      // Each non-null ShareUser becomes one Bundle keyed the same way as in the single-device
      // query; deviceID comes from applianceId, so callers can tell which of the requested devices
      // an entry belongs to.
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
        shareUsers.add(item);
      }
      return null;
    }
    Logger.error("MSmartUserDeviceManager", "Request all device share uer list failed: " + apiResponse.getResponse().toString());
    return ErrorMapper.map(apiResponse.getResponse());
  }
}
