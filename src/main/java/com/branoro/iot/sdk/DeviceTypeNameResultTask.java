/*
 * Runnable that hands a prepared Bundle to a data callback's onComplete when run. The result is
 * built on one thread and delivered on whichever thread the task is posted to.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

final class DeviceTypeNameResultTask implements Runnable {
    final UserDeviceManagerImpl manager;
    final MSmartDataCallback callback;
    final Bundle result;

    DeviceTypeNameResultTask(final UserDeviceManagerImpl manager,
                             MSmartDataCallback callback,
                             final Bundle result) {
        this.manager = manager;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.onComplete(result);
    }
}
