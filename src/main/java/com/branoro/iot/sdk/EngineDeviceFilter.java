/*
 * Carries a ConfigEngine as a WanDeviceFinder.DeviceFilter and declares no methods of its own.
 */
package com.branoro.iot.sdk;

final class EngineDeviceFilter implements WanDeviceFinder.DeviceFilter {

    final ConfigEngine engine;

    EngineDeviceFilter(ConfigEngine engine) {

        this.engine = engine;
    }

}
