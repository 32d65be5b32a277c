package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred updatePushToken call. It holds the token and the callback until run.
 */
class MSmartUserManagerProxy$18 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$token;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$18(MSmartUserManagerProxy proxy, String token, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$token = token;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.updatePushToken(this.val$token, this.val$callback);
    }
}
