/*
 * Delivers an MSmartErrorMessage to the AP task's dataCallback.onError, and does nothing when no
 * callback is set.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class BindErrorNotifier implements Runnable {

    final ApDeviceConfig task;
    final MSmartErrorMessage error;

    BindErrorNotifier(ApDeviceConfig config, MSmartErrorMessage error) {
        task = config;
        this.error = error;
    }

    @Override
    public void run() {
        if (null != task.dataCallback) {
            task.dataCallback.onError(error);
        }
    }
}
