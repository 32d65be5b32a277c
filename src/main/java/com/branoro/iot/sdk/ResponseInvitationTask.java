/*
 * Answers a device-sharing invitation from inviterId and, when it is accepted, copies the device
 * into local storage. doInBackground calls respondInvitation, then for an accept fetches bind info
 * and decrypts the serial with the app key. It then upserts the Device and the current user's
 * UserDevice with role id "1004" and registers the device with the channel registry. A refusal
 * stops after the first call. On error, onPostExecute submits an error event built with type 4 to
 * the background task manager before calling onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ResponseInvitationTask extends AsyncTask {
  final UserDeviceManagerImpl userDeviceManager;
  final String deviceId;
  final String inviterId;
  final boolean accept;
  final MSmartCallback callback;

  ResponseInvitationTask(UserDeviceManagerImpl userDeviceManager,
                         String deviceId,
                         String inviterId,
                         boolean accept,
                         MSmartCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.deviceId = deviceId;
    this.inviterId = inviterId;
    this.accept = accept;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(Object result) {
    MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
    if (errorMessage == null) {
      callback.onComplete();
    } else {
      ErrorEventFactory.getInstance();
      ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
      BackgroundTaskManager.getInstance().submit(errorInfo);
      callback.onError(errorMessage);
    }
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    ApiResponse apiResponse = userDeviceManager.apiClient
        .respondInvitation(deviceId, inviterId, accept)
        .execute(null);
    if (apiResponse.getResponse().isSuccess()) {
      // response invitation success
      Logger.info("MSmartUserDeviceManager", "Response device invitation success!");
      // A refused invitation counts as success once the server accepts the reply, and nothing is
      // written locally.
      if (!accept) {
        Logger.info("MSmartUserDeviceManager", "Refuse device invitation");
        return null;
      }
      ApiResponse deviceResponse = userDeviceManager.apiClient
          .getBindInfo(deviceId)
          .execute(null);
      // 3. get the bind info
      if (deviceResponse.getResponse().isSuccess()) {
        BindInfoResponse bindInfo = (BindInfoResponse) deviceResponse.getResponse().data;
        // The bind info serial is decrypted before use, and findBySn, the new rows and
        // queryDeviceByKey all use the decrypted value.
        String deviceSn = CryptoUtils.decrypt(bindInfo.sn, AppConfig.getInstance().appKey);
        Device device = userDeviceManager.deviceTable.findBySn(deviceSn);
        // A new Device starts LAN-offline, with WAN online only when onlineStatus is "1". An
        // existing one keeps its serial, id and LAN flag and only has name, type, subtype,
        // description and WAN status refreshed.
        if (device == null) {
          // device is new
          device = new Device();
          device.deviceSn = deviceSn;
          device.deviceId = deviceId;
          device.deviceName = bindInfo.name;
          device.setDeviceType(bindInfo.type);
          device.deviceSubtype = bindInfo.modelNumber;
          device.description = bindInfo.des;
          device.wanOnline = "1".equals(bindInfo.onlineStatus);
          device.lanOnline = false;
          userDeviceManager.deviceTable.insertDevice(device);
        } else {
          // only update some fields
          device.deviceName = bindInfo.name;
          device.setDeviceType(bindInfo.type);
          device.deviceSubtype = bindInfo.modelNumber;
          device.description = bindInfo.des;
          device.wanOnline = "1".equals(bindInfo.onlineStatus);
          userDeviceManager.deviceTable.updateDevice(device);
        }
        // 判断user device是否存在，如果存在更新；如果不存在，则新增；
        UserDevice userDevice = UserDeviceDao.queryDeviceByKey(deviceSn, UserDeviceManagerImpl.getCurrentUserId());
        // Either way the row ends up bound, with role id "1004" and the bind info name, so a
        // second accept updates the row rather than adding another.
        if (userDevice == null) {
          userDevice = new UserDevice();
          userDevice.deviceSn = deviceSn;
          userDevice.userId = UserDeviceManagerImpl.getCurrentUserId();
          userDevice.bound = true;
          userDevice.roleId = "1004";
          userDevice.deviceName = bindInfo.name;
          userDeviceManager.userDeviceStore.insertDevice(userDevice);
        } else {
          userDevice.userId = UserDeviceManagerImpl.getCurrentUserId();
          userDevice.bound = true;
          userDevice.roleId = "1004";
          userDevice.deviceName = bindInfo.name;
          userDeviceManager.userDeviceStore.updateDevice(userDevice);
        }
        // The registry is updated only after both tables are written; a failed bind-info fetch
        // returns before any local change, even though the invitation was already answered.
        DeviceChannelRegistry.getInstance().putDevice(device);
        return null;
      } else {
        Logger.error("Response device invitation success,but get device info failed: " + deviceResponse.getResponse().toString());
        return ErrorMapper.map(deviceResponse.getResponse());
      }
    } else {
      Logger.error("MSmartUserDeviceManager", "Response device invitation failed: " + apiResponse.getResponse().toString());
    }
    // Reached only when respondInvitation failed; the mapped error goes to onPostExecute.
    return ErrorMapper.map(apiResponse.getResponse());
  }
}
