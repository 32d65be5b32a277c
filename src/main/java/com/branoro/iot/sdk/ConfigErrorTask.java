/*
 * Delivers a provisioning error to the callback captured when finishStep posted it. Unlike the
 * completion and step tasks, it reports without checking the manager's state or dataCallback.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

final class ConfigErrorTask implements Runnable {

    final MSmartErrorMessage error;

    final MSmartStepDataCallback callback;

    final ApConfigManager apConfigManager;

    ConfigErrorTask(ApConfigManager apConfigManager, MSmartStepDataCallback callback,
                    MSmartErrorMessage error) {
        this.apConfigManager = apConfigManager;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onError(error);
    }
}
