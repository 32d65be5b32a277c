/*
 * Reports an engine step to dataCallback.onStepChanged with the event's stepIndex and bundle. It
 * passes a fixed 3 in the position where BindStepNotifier passes task.totalSteps, and is skipped
 * when no callback is set.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

final class ConfigStepNotifier implements Runnable {

    final ConfigEngine engine;

    final ConfigEngine.ConfigEvent step;

    final Bundle bundle;

    ConfigStepNotifier(ConfigEngine engine, ConfigEngine.ConfigEvent step, Bundle bundle) {
        this.engine = engine;
        this.step = step;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (null != engine.dataCallback) {
            engine.dataCallback.onStepChanged(3, step.stepIndex, bundle);
        }
    }
}
