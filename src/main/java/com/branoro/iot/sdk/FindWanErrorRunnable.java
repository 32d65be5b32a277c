/*
 * Posted by WanDeviceFinder.handleMessage on the find timeout when not on the main thread. It
 * carries error -1 "Find wan device timeout!" to callback.onError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class FindWanErrorRunnable implements Runnable {
    final WanDeviceFinder owner;
    final MSmartDataCallback callback;
    final MSmartErrorMessage message;

    FindWanErrorRunnable(WanDeviceFinder owner, MSmartDataCallback callback, MSmartErrorMessage message) {
        this.owner = owner;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onError(message);
    }
}
