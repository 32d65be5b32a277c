/*
 * Defers a push token update. Its run method forwards the stored token and completion callback to
 * the delegate's updatePushToken, which answers through the callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class UpdatePushTokenRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String token;
    final MSmartCallback callback;

    UpdatePushTokenRunnable(MSmartUserManagerProxy proxy, String token, MSmartCallback callback) {
        this.proxy = proxy;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.updatePushToken(this.token, this.callback);
    }
}
