/*
 * Hands an MSmartErrorMessage to the ConfigEngine's dataCallback.onError; when the engine has no
 * callback, the error is dropped without a report.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConfigErrorNotifier implements Runnable {

    final ConfigEngine engine;
    final MSmartErrorMessage error;

    ConfigErrorNotifier(ConfigEngine engine, MSmartErrorMessage error) {
        this.engine = engine;
        this.error = error;
    }

    @Override
    public void run() {
        if (null != engine.dataCallback) {
            engine.dataCallback.onError(error);
        }
    }
}
