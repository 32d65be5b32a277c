package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Posted not-logged-in error. The code 4353 and the message must stay the same as the direct path
 * in checkLoggedIn.
 */
class MSmartUserManagerProxy$23 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final MSmartErrorCallback val$errorCallback;

    MSmartUserManagerProxy$23(MSmartUserManagerProxy proxy, MSmartErrorCallback errorCallback) {
        this.this$0 = proxy;
        this.val$errorCallback = errorCallback;
    }

    @Override
    public void run() {
        this.val$errorCallback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
    }
}
