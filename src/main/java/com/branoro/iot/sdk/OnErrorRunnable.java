/*
 * Holds a WifiConnectTask callback and an error message. run passes the stored message to
 * callback.onError on whichever thread executes it.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class OnErrorRunnable implements Runnable {
    final WifiConnectTask owner;
    final MSmartCallback callback;
    final MSmartErrorMessage message;

    OnErrorRunnable(WifiConnectTask owner, MSmartCallback callback, MSmartErrorMessage message) {
        this.owner = owner;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        callback.onError(message);
    }
}
