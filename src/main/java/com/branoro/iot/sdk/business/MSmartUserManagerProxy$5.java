package com.branoro.iot.sdk.business;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred loginWithAccount call. It keeps the password in a field until run. extras may be null.
 */
class MSmartUserManagerProxy$5 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$account;
    final String val$password;
    final Bundle val$extras;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$5(MSmartUserManagerProxy proxy, String account, String password, Bundle extras, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$account = account;
        this.val$password = password;
        this.val$extras = extras;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.loginWithAccount(this.val$account, this.val$password, this.val$extras, this.val$callback);
    }
}
