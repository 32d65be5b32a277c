/*
 * Posted by DeviceFinder.handleMessage when the scan times out with no sn found. It carries error
 * -1 "Scan Device timeout!" to callback.onError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ScanErrorRunnable implements Runnable {
    final DeviceFinder owner;
    final MSmartDataCallback callback;
    final MSmartErrorMessage message;

    ScanErrorRunnable(DeviceFinder owner, MSmartDataCallback callback, MSmartErrorMessage message) {
        this.owner = owner;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onError(message);
    }
}
