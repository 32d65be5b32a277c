/*
 * A scan listener whose onScanResult ignores every result.
 */
package com.branoro.iot.sdk;

final class NoOpDiscoverListener implements DeviceScanner.ScanListener {
    @Override
    public final void onScanResult(DeviceScanResult result) {
    }
}
