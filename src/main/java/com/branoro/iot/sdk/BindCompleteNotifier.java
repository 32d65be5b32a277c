/*
 * Passes the bundle to the task's dataCallback.onComplete; there is no null check here, so
 * dataCallback must be set before this runs.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

final class BindCompleteNotifier implements Runnable {

    final ApDeviceConfig task;
    final Bundle bundle;

    BindCompleteNotifier(ApDeviceConfig config, Bundle bundle) {
        this.task = config;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        task.dataCallback.onComplete(bundle);
    }
}
