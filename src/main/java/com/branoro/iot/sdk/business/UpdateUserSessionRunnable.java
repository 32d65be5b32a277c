/*
 * Defers a session refresh: run passes the completion callback to updateUserSession on the
 * user-manager proxy's delegate, which reports success or error through it.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class UpdateUserSessionRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final MSmartCallback callback;

    UpdateUserSessionRunnable(MSmartUserManagerProxy proxy, MSmartCallback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.updateUserSession(this.callback);
    }
}
