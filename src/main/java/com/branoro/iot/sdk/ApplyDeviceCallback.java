/*
 * Adapts a payload-free API response to an MSmartCallback: success calls onComplete, and failure
 * is converted by ErrorMapper and passed to onError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

final class ApplyDeviceCallback extends ApiCallback<Void> {

    final UserDeviceManagerImpl service;
    final MSmartCallback callback;

    ApplyDeviceCallback(UserDeviceManagerImpl service, MSmartCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected final void onSuccess(Response<Void> response) {
        Logger.error("Apply device failed: " + response.toString());
        callback.onComplete();
    }

    @Override
    protected final void onFailure(Response<Void> response) {
        Logger.error("Apply device failed: " + response.toString());
        // The raw response is mapped to an SDK error message before it reaches the caller.
        callback.onError(ErrorMapper.map(response));
    }
}
