/*
 * Defers a profile photo upload. Its run method forwards the file string and data callback to the
 * delegate's uploadUserProfilePhoto; the string is passed unchanged, with no check here.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class UploadUserProfilePhotoRunnable implements Runnable {
    final MSmartUserManagerProxy proxy;
    final String file;
    final MSmartDataCallback callback;

    UploadUserProfilePhotoRunnable(MSmartUserManagerProxy proxy, String file, MSmartDataCallback callback) {
        this.proxy = proxy;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.proxy.delegate.uploadUserProfilePhoto(this.file, this.callback);
    }
}
