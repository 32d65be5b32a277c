/*
 * Holds a callback and the timeout error from EnableWifiTask.handleMessage. That method posts it
 * to the task's main-looper handler when not on the main thread, and run calls
 * callback.onError(message).
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class EnableWifiErrorRunnable implements Runnable {
    final EnableWifiTask owner;
    final MSmartCallback callback;
    final MSmartErrorMessage message;

    EnableWifiErrorRunnable(EnableWifiTask owner, MSmartCallback callback, MSmartErrorMessage message) {
        this.owner = owner;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onError(message);
    }
}
