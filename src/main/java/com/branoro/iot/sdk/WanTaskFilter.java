package com.branoro.iot.sdk;

/**
 * Default DeviceFilter used when the task has no deviceFilter; it adds no behavior.
 */
final class WanTaskFilter implements WanDeviceFinder.DeviceFilter {
    final FindDeviceInWanTask owner;

    WanTaskFilter(FindDeviceInWanTask owner) {
        this.owner = owner;
    }
}
