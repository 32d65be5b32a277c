package com.branoro.iot.sdk;

import android.os.Bundle;

/**
 * Delivers the completion bundle to the data callback as a posted task.
 */
final class BindCompleteNotifier implements Runnable {

    final ApDeviceConfig task;
    final Bundle bundle;

    BindCompleteNotifier(ApDeviceConfig task1, Bundle resultInfo) {
        this.task = task1;
        this.bundle = resultInfo;
    }

    @Override
    public void run() {
        // Unlike the other notifiers, dataCallback is not null-checked here.
        task.dataCallback.onComplete(bundle);
    }
}
