/*
 * Answers a user-manager request made without a login. Its run method reports CODE_USER_NOT_LOGGED
 * with a fixed message and null extras to the error callback. The three-argument
 * MSmartErrorMessage constructor sets the sub code to 0.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

class UserNotLoggedInRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final MSmartErrorCallback errorCallback;

    UserNotLoggedInRunnable(MSmartUserManagerProxy proxy, MSmartErrorCallback errorCallback) {
        this.proxy = proxy;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        this.errorCallback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
    }
}
