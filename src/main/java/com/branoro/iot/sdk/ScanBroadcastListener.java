/*
 * Handles broadcast scan results for a DeviceFinder. While the finder runs, each result that
 * passes the filter (a null filter accepts all) is reported once per deviceSN, using foundSns to
 * skip repeats.
 */
package com.branoro.iot.sdk;

final class ScanBroadcastListener implements DeviceScanner.ScanListener {
    final DeviceFinder owner;

    ScanBroadcastListener(DeviceFinder owner) {
        this.owner = owner;
    }

    @Override
    public final void onScanResult(DeviceScanResult result) {
        if (owner.running) {
            Logger.info("Broadcast found device: " + result.toString());
            if (null == owner.filter || owner.filter.accept(result)) {
                if (!owner.foundSns.contains(result.deviceSN)) {
                    owner.foundSns.add(result.deviceSN);

                    //need stop
                    if (owner.stopOnFirst) {
                        // With stopOnFirst, the first new device clears running and cancels
                        // timeout message 1. The finder then reports no timeout error and ignores
                        // later results.
                        owner.running = false;
                        owner.handler.removeMessages(1);
                        //取消广播
                        DeviceScanner.getInstance().removeListener(owner.scanListener);
                    }
                    owner.onDeviceFound(result);
                }
            }
        }
    }
}
