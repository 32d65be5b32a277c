/*
 * Adapts a transport response to an MSmartDataCallback: a success hands the raw payload to
 * onComplete, and a failure becomes an error message that is sent to onError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class CallbackResponseHandler extends ResponseCallback<RawResult> {
    final DeviceConnector owner;
    final MSmartDataCallback callback;

    public CallbackResponseHandler(DeviceConnector owner, MSmartDataCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    protected final void onSuccess(TransportResult<RawResult> result) {
        this.callback.onComplete(result.getValue().payload);
    }

    @Override
    protected final void onFailure(int code, String message) {
        MSmartErrorMessage error = DeviceDataSender.toErrorMessage(code, message);
        // Extras are cleared, so the error reaches onError with nothing attached beyond its code
        // and message.
        error.setExtras(null);
        this.callback.onError(error);
    }
}
