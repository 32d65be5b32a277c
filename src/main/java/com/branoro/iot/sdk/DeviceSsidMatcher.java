package com.branoro.iot.sdk;

/**
 * Accepts a scan result only when its SSID equals the AP SSID, ignoring case.
 */
final class DeviceSsidMatcher implements DeviceFinder.DeviceFilter {
    final ApConfigManager.MainHandler stage;

    DeviceSsidMatcher(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final boolean accept(DeviceScanResult deviceScanResult) {
        // Throws if deviceSsid is null, so it has to be set before the scan starts.
        return stage.owner.configParams.deviceSsid.equalsIgnoreCase(deviceScanResult.deviceSSID);
    }
}
