/*
 * Feeds WanDeviceFinder results into a FindDeviceInWanTask while the task runs. onComplete stores
 * foundDevice; both callbacks clear finding and count down the latch, ending run's wait. onError
 * leaves foundDevice null, so run reports the timeout error.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class WanFindCallback implements MSmartDataCallback<Device> {
    final FindDeviceInWanTask owner;

    WanFindCallback(FindDeviceInWanTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onComplete(Device device) {
        if (owner.running) {
            owner.foundDevice = device;
            owner.finding = false;
            owner.latch.countDown();
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errorMessage) {
        if (owner.running) {
            owner.finding = false;
            owner.latch.countDown();
        }
    }
}
