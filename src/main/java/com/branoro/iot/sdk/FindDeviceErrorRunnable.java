/*
 * Posted by FindDeviceInWanTask.run when foundDevice is still null after the wait. It carries
 * error -1 "Find device timeout!" into callback.onError on the main looper.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class FindDeviceErrorRunnable implements Runnable {
    final FindDeviceInWanTask owner;
    final MSmartDataCallback callback;
    final MSmartErrorMessage message;

    FindDeviceErrorRunnable(FindDeviceInWanTask owner, MSmartDataCallback callback, MSmartErrorMessage message) {
        this.owner = owner;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onError(message);
    }
}
