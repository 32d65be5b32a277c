/*
 * Defers a loginWithAccount call. The account, password, extras Bundle and callback are captured
 * at construction and passed unchanged to the user-manager proxy's delegate when run.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class LoginWithAccountRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String account;
    final String password;
    /**
     * Only the reference is kept, so entries put into this Bundle before run still reach the
     * login.
     */
    final Bundle extras;
    final MSmartCallback callback;

    LoginWithAccountRunnable(MSmartUserManagerProxy proxy, String account, String password, Bundle extras, MSmartCallback callback) {
        this.proxy = proxy;
        this.account = account;
        this.password = password;
        this.extras = extras;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.loginWithAccount(this.account, this.password, this.extras, this.callback);
    }
}
