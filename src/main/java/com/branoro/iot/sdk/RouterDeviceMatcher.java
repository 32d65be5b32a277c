/*
 * Accepts a scan result when its SSID equals, ignoring case, the SSID that runStep stored in the
 * run's device info.
 */
package com.branoro.iot.sdk;

final class RouterDeviceMatcher implements DeviceFinder.DeviceFilter {

    final ConfigStepHandler stepHandler;

    RouterDeviceMatcher(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    public final boolean accept(DeviceScanResult result) {
        if (result.deviceSSID.equalsIgnoreCase(stepHandler.task.deviceInfo.deviceSsid)) {
            return true;
        }
        return false;
    }
}
