package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred resetPwdByEmail call. It holds the arguments until the main handler runs it.
 */
class MSmartUserManagerProxy$10 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$email;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$10(MSmartUserManagerProxy proxy, String email, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$email = email;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.resetPwdByEmail(this.val$email, this.val$callback);
    }
}
