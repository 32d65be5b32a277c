package com.branoro.iot.sdk;

final class DeviceTypeFilter implements DeviceDiscovery.Matcher {

    final UserDeviceManagerImpl service;

    DeviceTypeFilter(UserDeviceManagerImpl service) {
        this.service = service;
    }

    /**
     * Scan results with any other version value are rejected.
     */
    @Override
    public final boolean matches(DeviceScanResult scanResult) {
        // Accept only broadcasts whose version field is 130.
        return scanResult.udpVersion == 130;
    }
}
