/*
 * Scan filter for findDevices: accepts a device only when its SSID equals the phone's current
 * Wi-Fi SSID. It rejects every device while no connection info is available.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

final class FindDevicesSsidMatcher implements DeviceFinder.DeviceFilter {

	final DeviceConnector owner;

	FindDevicesSsidMatcher(DeviceConnector owner) {
		this.owner = owner;
	}

	@Override
	public final boolean accept(DeviceScanResult deviceScanResult) {

		WifiInfo connectionInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
		String ssid = null;
		if (connectionInfo != null) {
			// WifiInfo may report the SSID inside double quotes, so it is stripped before the
			// exact comparison.
			ssid = StringUtils.stripQuotes(connectionInfo.getSSID());

			return deviceScanResult.deviceSSID.equals(ssid);
		} else {
			return false;
		}

	}

}
