package com.branoro.iot.sdk.openapi.common;

import android.os.Bundle;

/**
 * Data callback of a multi-step operation (device configuration) that also reports each step change.
 */
public interface MSmartStepDataCallback<T> extends MSmartDataCallback<T> {

    /**
     * Reported while a run advances, before onComplete or onError. currentStep counts within
     * totalStep.
     */
    void onStepChanged(int totalStep, int currentStep, Bundle extra);
}
