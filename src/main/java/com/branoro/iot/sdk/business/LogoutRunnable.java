/*
 * When run, calls logout on the user-manager proxy's delegate; it takes no callback.
 */
package com.branoro.iot.sdk.business;

class LogoutRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;

    LogoutRunnable(MSmartUserManagerProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void run() {
        this.proxy.delegate.logout();
    }
}
