package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Delivers an error to the data callback; does nothing when no callback is set.
 */
final class BindErrorNotifier implements Runnable {

    final ApDeviceConfig task;
    final MSmartErrorMessage error;

    BindErrorNotifier(ApDeviceConfig task1, MSmartErrorMessage error1) {
        task = task1;
        error = error1;
    }

    @Override
    public void run() {
        if (null != task.dataCallback) {
            task.dataCallback.onError(error);
        }
    }
}
