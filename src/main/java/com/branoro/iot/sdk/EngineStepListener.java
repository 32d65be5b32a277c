package com.branoro.iot.sdk;

/**
 * Holds the engine it reports step changes to.
 */
final class EngineStepListener implements ConfigStepMonitor.StepListener {

    final ConfigEngine engine;

    EngineStepListener(ConfigEngine engine) {

        this.engine = engine;
    }

}
