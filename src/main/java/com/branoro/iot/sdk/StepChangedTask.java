/*
 * Reports a step change to the caller's callback, with the totals and step bundle captured when
 * MainHandler queued it.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

final class StepChangedTask implements Runnable {

    final ApConfigManager apConfigManager;

    final MSmartStepDataCallback callback;

    final int totalStep;

    final int currentStep;

    final Bundle bundle;

    StepChangedTask(ApConfigManager apConfigManager, MSmartStepDataCallback callback, int totalStep, int currentStep, Bundle bundle) {
        this.apConfigManager = apConfigManager;
        this.callback = callback;
        this.totalStep = totalStep;
        this.currentStep = currentStep;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        // The state is read when the task runs, so a step change queued before a finish, pause or
        // reset is dropped instead of reported.
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == apConfigManager.state) {
            callback.onStepChanged(totalStep, currentStep, bundle);
        }
    }
}
