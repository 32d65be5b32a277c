/*
 * Adapts an ApiCallback with no body to the public MSmartCallback: a successful response logs and
 * calls onComplete, and a failed one logs the response and passes the ErrorMapper result to
 * onError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

final class InviteUserCallback extends ApiCallback<Void> {
  final UserDeviceManagerImpl userDeviceManager;
  final MSmartCallback callback;

  InviteUserCallback(UserDeviceManagerImpl userDeviceManager,
                     MSmartCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.callback = callback;
  }

  @Override
  protected final void onSuccess(Response<Void> response) {
    Logger.info("MSmartUserDeviceManager", "Invite device user success!");
    callback.onComplete();
  }

  @Override
  protected final void onFailure(Response<Void> response) {
    Logger.warn("Invite device user failed: " + response.toString());
    callback.onError(ErrorMapper.map(response));
  }
}
