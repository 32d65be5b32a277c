/*
 * Defers a getUserInfo request: run hands the stored data callback to the user-manager proxy's
 * delegate, which answers through onComplete or onError.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class GetUserInfoRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final MSmartDataCallback callback;

    GetUserInfoRunnable(MSmartUserManagerProxy proxy, MSmartDataCallback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.getUserInfo(this.callback);
    }
}
