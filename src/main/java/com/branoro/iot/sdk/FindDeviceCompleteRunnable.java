/*
 * Posted by FindDeviceInWanTask.run to its main-looper handler when the wait ends with a device.
 * run hands that device to callback.onComplete.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

final class FindDeviceCompleteRunnable implements Runnable {
    final FindDeviceInWanTask owner;
    final MSmartDataCallback callback;
    final Device device;

    FindDeviceCompleteRunnable(FindDeviceInWanTask owner, MSmartDataCallback callback, Device device) {
        this.owner = owner;
        this.callback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        callback.onComplete(device);
    }
}
