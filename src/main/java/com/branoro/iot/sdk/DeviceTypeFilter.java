/*
 * Discovery filter that decides from the scan result's UDP version field alone whether a
 * discovered device is kept.
 */
package com.branoro.iot.sdk;

final class DeviceTypeFilter implements DiscoverDeviceTask.DiscoverFilter {

    final UserDeviceManagerImpl service;

    DeviceTypeFilter(UserDeviceManagerImpl service) {
        this.service = service;
    }

    @Override
    public final boolean accept(DeviceScanResult scanResult) {
        // Accept only broadcasts whose version field is 130.
        return scanResult.udpVersion == 130;
    }
}
