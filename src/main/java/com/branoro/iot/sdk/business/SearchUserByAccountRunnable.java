package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * Deferred searchUserByAccount call. It uses a raw callback type, so there is no generic check on
 * the Bundle result.
 */
class SearchUserByAccountRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String account;
    final MSmartDataCallback callback;

    SearchUserByAccountRunnable(MSmartUserManagerProxy proxy, String account, MSmartDataCallback callback) {
        this.proxy = proxy;
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The account string is forwarded unchanged. Any result is typed only by the raw callback.
        this.proxy.delegate.searchUserByAccount(this.account, this.callback);
    }
}
