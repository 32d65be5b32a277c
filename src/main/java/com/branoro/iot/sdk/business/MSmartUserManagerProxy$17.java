package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * Deferred uploadUserProfilePhoto call. The file is not re-checked here, so it may have been
 * removed since it was queued.
 */
class MSmartUserManagerProxy$17 implements Runnable {
    final MSmartUserManagerProxy this$0;
    final String val$file;
    final MSmartDataCallback val$callback;

    MSmartUserManagerProxy$17(MSmartUserManagerProxy proxy, String file, MSmartDataCallback callback) {
        this.this$0 = proxy;
        this.val$file = file;
        this.val$callback = callback;
    }

    @Override
    public void run() {
        this.this$0.delegate.uploadUserProfilePhoto(this.val$file, this.val$callback);
    }
}
