/*
 * Runnable that a handler runs so that a callback's onComplete is called on the handler's thread;
 * the outer task is only stored.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

final class CompleteNotifier implements Runnable {
    final WifiConnectTask outer;
    final MSmartCallback callback;

    CompleteNotifier(WifiConnectTask outer, MSmartCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.onComplete();
    }
}
