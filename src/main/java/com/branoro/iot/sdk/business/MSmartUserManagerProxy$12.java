package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred modifyPassword call. The order is newPassword first, then oldPassword, matching the
 * interface.
 */
class MSmartUserManagerProxy$12 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$newPassword;
    final String val$oldPassword;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$12(MSmartUserManagerProxy proxy, String newPassword, String oldPassword, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$newPassword = newPassword;
        this.val$oldPassword = oldPassword;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.modifyPassword(this.val$newPassword, this.val$oldPassword, this.val$callback);
    }
}
