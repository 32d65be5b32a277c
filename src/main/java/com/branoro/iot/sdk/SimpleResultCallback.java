/*
 * Adapts a payload-free API response to an MSmartCallback; failures become an MSmartErrorMessage
 * through ErrorMapper.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/** A callback which only reports completion or the error message. */

final class SimpleResultCallback extends ApiCallback<Void> {

    final UserDeviceManagerImpl service;
    final MSmartCallback callback;

    SimpleResultCallback(UserDeviceManagerImpl service, MSmartCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected final void onSuccess(Response<Void> response) {
        callback.onComplete();
    }

    @Override
    protected final void onFailure(Response<Void> response) {
        // Only the mapped error reaches the caller.
        callback.onError(ErrorMapper.map(response));
    }
}
