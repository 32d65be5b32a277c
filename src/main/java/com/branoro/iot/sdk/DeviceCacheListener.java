package com.branoro.iot.sdk;

/**
 * Adds scan results to the session cache only while the session is collecting; results arriving at
 * other times are dropped.
 */
final class DeviceCacheListener implements DeviceScanner.ScanListener {

    final DeviceConfigProcessor.ConfigSession session;

    DeviceCacheListener(DeviceConfigProcessor.ConfigSession session) {
        this.session = session;
    }

    @Override
    public final void onDeviceFound(DeviceScanResult result) {
        if (session.collecting) {
            // A repeat serial number replaces the earlier result, so only the latest scan per
            // device is kept.
            session.scannedDevices.put(result.deviceSN, result);
        }
    }
}
