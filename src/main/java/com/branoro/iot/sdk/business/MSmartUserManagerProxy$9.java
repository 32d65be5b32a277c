package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * Deferred getUserInfo call. It uses a raw callback type.
 */
class MSmartUserManagerProxy$9 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final MSmartDataCallback val$callback;

    MSmartUserManagerProxy$9(MSmartUserManagerProxy proxy, MSmartDataCallback callback) {
        this.this$0 = proxy;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.getUserInfo(this.val$callback);
    }
}
