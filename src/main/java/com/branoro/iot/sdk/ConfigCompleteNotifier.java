/*
 * Passes the result bundle to the engine's dataCallback.onComplete, and skips the call when no
 * callback is set.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

final class ConfigCompleteNotifier implements Runnable {

    final ConfigEngine engine;
    final Bundle bundle;

    ConfigCompleteNotifier(ConfigEngine engine, Bundle bundle) {
        this.engine = engine;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (null != engine.dataCallback)
            engine.dataCallback.onComplete(bundle);
    }
}
