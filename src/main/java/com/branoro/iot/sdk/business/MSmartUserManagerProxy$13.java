package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * Deferred searchUserByAccount call. It uses a raw callback type, so there is no generic check on
 * the Bundle result.
 */
class MSmartUserManagerProxy$13 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$account;
    final MSmartDataCallback val$callback;

    MSmartUserManagerProxy$13(MSmartUserManagerProxy proxy, String account, MSmartDataCallback callback) {
        this.this$0 = proxy;
        this.val$account = account;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.searchUserByAccount(this.val$account, this.val$callback);
    }
}
