package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

/**
 * Deferred modifyUserInfo call. The seven arguments must stay in the delegate's parameter order.
 * Swapping any of the String arguments compiles but sends the wrong field.
 */
class MSmartUserManagerProxy$16 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$nickname;
    final boolean val$isMan;
    final String val$birthday;
    final String val$address;
    final String val$phone;
    final String val$signature;
    final MSmartCallback val$callback;

    MSmartUserManagerProxy$16(MSmartUserManagerProxy proxy, String nickname, boolean isMan, String birthday, String address, String phone, String signature, MSmartCallback callback) {
        this.this$0 = proxy;
        this.val$nickname = nickname;
        this.val$isMan = isMan;
        this.val$birthday = birthday;
        this.val$address = address;
        this.val$phone = phone;
        this.val$signature = signature;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.modifyUserInfo(this.val$nickname, this.val$isMan, this.val$birthday, this.val$address, this.val$phone, this.val$signature, this.val$callback);
    }
}
