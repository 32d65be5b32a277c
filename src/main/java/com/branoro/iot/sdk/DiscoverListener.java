package com.branoro.iot.sdk;

/**
 * Passes every accepted result straight to the callback on the calling thread, with no
 * deduplication and no handler post.
 */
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
            if (null != owner.callback) {
                owner.callback.onComplete(result);
            }
        }
    }
}
