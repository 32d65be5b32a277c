package com.branoro.iot.sdk;

/**
 * Default StepListener used when the task has no deviceFilter; it adds no behavior.
 */
final class WanTaskFilter implements ConfigStepMonitor.StepListener {
    final FindDeviceInWanTask owner;

    WanTaskFilter(FindDeviceInWanTask owner) {
        this.owner = owner;
    }
}
