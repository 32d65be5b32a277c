/*
 * Forwards scan results to a DiscoverDeviceTask. Results are dropped once the task stops running.
 * Otherwise they must pass the task's filter, where a null filter accepts all, before reaching the
 * callback's onComplete.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

final class DiscoverListener implements DeviceScanner.ScanListener {
    final DiscoverDeviceTask owner;

    DiscoverListener(DiscoverDeviceTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onScanResult(DeviceScanResult result) {
        if (!owner.running) {
            return;
        }

        if (null == owner.filter || owner.filter.accept(result)) {
            // Read once: a timeout or cancel may clear the field on another thread.
            MSmartDataCallback<DeviceScanResult> callback = owner.callback;
            if (null != callback) {
                callback.onComplete(result);
            }
        }
    }
}
