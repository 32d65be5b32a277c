/*
 * Reports a step change to the AP task's dataCallback, passing task.totalSteps, the step's
 * stepIndex and the bundle; it is skipped when no callback is set.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

final class BindStepNotifier implements Runnable {

    final ApDeviceConfig task;
    final ApDeviceConfig.ConfigStep step;
    final Bundle bundle;

    BindStepNotifier(ApDeviceConfig task, ApDeviceConfig.ConfigStep step, Bundle bundle) {
        this.task = task;
        this.step = step;
        this.bundle = bundle;

    }

    @Override
    public void run() {
        if (null != task.dataCallback) {
            task.dataCallback.onStepChanged(task.totalSteps, step.stepIndex, bundle);
        }
    }
}
