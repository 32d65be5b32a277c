/*
 * While the session is active, stores each scan result keyed by serial, so a device seen again
 * replaces its earlier entry.
 */
package com.branoro.iot.sdk;

final class DeviceCacheListener implements DeviceScanner.ScanListener {

    final DeviceConfigProcessor.ConfigSession session;

    DeviceCacheListener(DeviceConfigProcessor.ConfigSession session) {
        this.session = session;
    }

    @Override
    public final void onScanResult(DeviceScanResult result) {
        if (session.active) {
            session.devices.put(result.deviceSN, result);
        }
    }
}
