package com.branoro.iot.sdk.business;

/**
 * Deferred logout call. It needs only the proxy.
 */
class MSmartUserManagerProxy$8 implements Runnable {
    final MSmartUserManagerProxy this$0;

    MSmartUserManagerProxy$8(MSmartUserManagerProxy proxy) {
        this.this$0 = proxy;
    }

    @Override
    public void run() {
        this.this$0.delegate.logout();
    }
}
