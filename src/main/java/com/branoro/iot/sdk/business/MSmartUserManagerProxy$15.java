package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred updateUserSession call. It holds only the proxy and the callback.
 */
class MSmartUserManagerProxy$15 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$15(MSmartUserManagerProxy proxy, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.updateUserSession(this.val$callback);
    }
}
