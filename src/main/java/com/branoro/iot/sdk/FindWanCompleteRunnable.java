/*
 * Posted by WanDeviceFinder.run from its polling thread when the server returns a device, so
 * callback.onComplete receives it on the main looper.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

final class FindWanCompleteRunnable implements Runnable {
    final WanDeviceFinder owner;
    final MSmartDataCallback callback;
    final Device device;

    FindWanCompleteRunnable(WanDeviceFinder owner, MSmartDataCallback callback, Device device) {
        this.owner = owner;
        this.callback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        callback.onComplete(device);
    }
}
