/*
 * Runnable that reports an invalid configure type. When run, it calls the step callback's onError
 * with CODE_CONFIGURE_TYPE_INVALID, a fixed message and no extra data, so the error is delivered
 * on whichever thread the task is posted to.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

final class ConfigTypeErrorTask implements Runnable {
    final UserDeviceManagerImpl manager;
    final MSmartStepDataCallback callback;

    ConfigTypeErrorTask(UserDeviceManagerImpl manager, MSmartStepDataCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_CONFIGURE_TYPE_INVALID,
                "Invalid configure type",
                null));
    }
}
