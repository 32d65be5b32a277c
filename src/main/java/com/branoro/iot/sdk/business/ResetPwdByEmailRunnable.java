/*
 * Defers a password reset by email. Its run method passes the stored address and callback to the
 * delegate's resetPwdByEmail method, which answers through the callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ResetPwdByEmailRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String email;
    final MSmartCallback callback;

    ResetPwdByEmailRunnable(MSmartUserManagerProxy proxy, String email, MSmartCallback callback) {
        this.proxy = proxy;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.resetPwdByEmail(this.email, this.callback);
    }
}
