/*
 * Posted by EnableWifiTask.dispatchComplete when called off the main thread, so
 * callback.onComplete runs on the main looper.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

final class OnCompleteRunnable implements Runnable {
    final EnableWifiTask owner;
    final MSmartCallback callback;

    OnCompleteRunnable(EnableWifiTask owner, MSmartCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onComplete();
    }
}
