/*
 * Delivers a stored error to an MSmartDataCallback's onError when run, so a failure can be posted
 * to a Handler or executor and reach the callback on that thread.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class ErrorNotifyRunnable implements Runnable {
    final DeviceConnector owner;
    final MSmartDataCallback callback;
    final MSmartErrorMessage error;

    public ErrorNotifyRunnable(DeviceConnector owner, MSmartDataCallback callback, MSmartErrorMessage error) {
        this.owner = owner;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        this.callback.onError(this.error);
    }
}
