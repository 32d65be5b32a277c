package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred modifyPassword call. The two passwords are forwarded in the order they were given,
 * which for the interface is the old password first, then the new one.
 */
class ModifyPasswordRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String newPassword;
    final String oldPassword;
    final MSmartCallback callback;

    ModifyPasswordRunnable(MSmartUserManagerProxy proxy, String newPassword, String oldPassword, MSmartCallback callback) {
        this.proxy = proxy;
        this.newPassword = newPassword;
        this.oldPassword = oldPassword;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The first constructor String is forwarded first. Both are Strings, so the constructor,
        // fields and this call must keep one order.
        this.proxy.delegate.modifyPassword(this.newPassword, this.oldPassword, this.callback);
    }
}
