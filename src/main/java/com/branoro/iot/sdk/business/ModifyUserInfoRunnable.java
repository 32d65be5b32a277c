/*
 * Captures a full profile update (nickname, gender flag, birthday, address, phone, signature).
 * When run, it sends the update through the user-manager proxy's delegate together with the
 * callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ModifyUserInfoRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String nickname;
    final boolean isMan;
    final String birthday;
    final String address;
    final String phone;
    final String signature;
    final MSmartCallback callback;

    ModifyUserInfoRunnable(MSmartUserManagerProxy proxy, String nickname, boolean isMan, String birthday, String address, String phone, String signature, MSmartCallback callback) {
        this.proxy = proxy;
        this.nickname = nickname;
        this.isMan = isMan;
        this.birthday = birthday;
        this.address = address;
        this.phone = phone;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The six profile values go out in constructor order. Swapping two String parameters at a
        // call site would still compile, but it would update the wrong fields.
        this.proxy.delegate.modifyUserInfo(this.nickname, this.isMan, this.birthday, this.address, this.phone, this.signature, this.callback);
    }
}
