/*
 * Posted by DeviceFinder.onDeviceFound when called off the main thread, so callback.onComplete
 * gets the scan result on the main looper.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

final class ScanCompleteRunnable implements Runnable {
    final DeviceFinder owner;
    final MSmartDataCallback callback;
    final DeviceScanResult result;

    ScanCompleteRunnable(DeviceFinder owner, MSmartDataCallback callback, DeviceScanResult result) {
        this.owner = owner;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.onComplete(result);
    }
}
