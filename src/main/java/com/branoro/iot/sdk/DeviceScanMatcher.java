/*
 * Decides whether a device seen in a LAN scan is the one being configured, by comparing the scan
 * result with the engine's configData. The rule depends on scanResult.udpVersion. Version 0
 * compares device SSIDs only. Versions 1 and 2 compare SSIDs exactly unless the configured SSID
 * ends in "xxxx"; otherwise they use the device-type suffix and the random code. Version 1 matches
 * only the first four hex characters of the random code, version 2 the whole code, and any other
 * version is rejected.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

final class DeviceScanMatcher implements DeviceFinder.DeviceFilter {

    final ConfigEngine engine;

    DeviceScanMatcher(ConfigEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean accept(DeviceScanResult scanResult) {
        switch (scanResult.udpVersion) {
            case 0: {
                Logger.debug("Find first generation device in LAN");
                // An empty SSID on either side means no match; otherwise the two SSIDs must be
                // equal ignoring case.
                if (TextUtils.isEmpty(engine.configData.deviceSSID) || TextUtils.isEmpty(scanResult.deviceSSID))
                    return false;

                Logger.verbose("User device SSID: " + engine.configData.deviceSSID + " scan device type: " + scanResult.deviceSSID);
                return engine.configData.deviceSSID.equalsIgnoreCase(scanResult.deviceSSID);
            }
            case 1: {
                Logger.verbose("Find second generation device in LAN");

                final String inputRandomStr = engine.configData.randomCodeStr;
                final String scanRandomStr = scanResult.randomCode;

                // With no configured SSID, the random code is the only key.
                if (TextUtils.isEmpty(engine.configData.deviceSSID)) {
                    if (TextUtils.isEmpty(inputRandomStr) || TextUtils.isEmpty(scanRandomStr))
                        return false;
                    Logger.verbose("User random str: " + inputRandomStr + " scan random str: " + scanRandomStr);
                    // The first four hex characters are the first two code values. substring(0, 4)
                    // expects both strings to be at least that long. Example: "a1b2..." matches
                    // "A1B2..." whatever follows.
                    return engine.configData.randomCodeStr.substring(0, 4).equalsIgnoreCase(scanResult.randomCode.substring(0, 4));
                } else {
                    // An SSID not ending in "xxxx" in any case, such as "net_ac_1a2b", must equal
                    // the scanned SSID ignoring case; "net_ac_XXXX" takes the type-and-code path
                    // below.
                    if (!engine.configData.deviceSSID.toLowerCase().endsWith("xxxx")) {
                        Logger.verbose("User device SSID: " + engine.configData.deviceSSID + " scan device type: " + scanResult.deviceSSID);
                        return engine.configData.deviceSSID.equalsIgnoreCase(scanResult.deviceSSID);
                    }

                    if (TextUtils.isEmpty(inputRandomStr) || TextUtils.isEmpty(scanRandomStr))
                        return false;

                    // Both SSIDs pass through StringUtils.parseSsidSuffix; if the configured one
                    // yields nothing, the random-code prefix alone decides.
                    final String inputDeviceType = StringUtils.parseSsidSuffix(engine.configData.deviceSSID);
                    final String scanDeviceType = StringUtils.parseSsidSuffix(scanResult.deviceSSID);
                    Logger.verbose("User device type: " + inputDeviceType + " scan device type: " + scanDeviceType);

                    if (TextUtils.isEmpty(inputDeviceType))
                        return engine.configData.randomCodeStr.substring(0, 4)
                                .equalsIgnoreCase(scanResult.randomCode.substring(0, 4));


                    Logger.verbose("User random str: " + inputRandomStr + " scan random str: " + scanRandomStr);
                    final boolean deviceTypeMatch = inputDeviceType.equalsIgnoreCase(scanDeviceType);
                    final boolean randomMatch = !TextUtils.isEmpty(inputRandomStr)
                            && inputRandomStr.substring(0, 4).equalsIgnoreCase(scanRandomStr.substring(0, 4));

                    // The parsed type and the four-character code prefix must both agree.
                    return deviceTypeMatch && randomMatch;
                }
            }
            case 2: {
                Logger.debug("Find third generation device in LAN");
                final String inputRandomStr = engine.configData.randomCodeStr;
                final String scanRandomStr = scanResult.randomCode;

                // Same layout as version 1, but every random-code comparison uses the full string,
                // so one differing character anywhere rejects the device.
                if (TextUtils.isEmpty(engine.configData.deviceSSID)) {

                    if (TextUtils.isEmpty(inputRandomStr) || TextUtils.isEmpty(scanRandomStr))
                        return false;
                    Logger.verbose("User random str: " + inputRandomStr + " scan random str: " + scanRandomStr);
                    return engine.configData.randomCodeStr.equalsIgnoreCase(scanResult.randomCode);
                } else {
                    if (!engine.configData.deviceSSID.toLowerCase().endsWith("xxxx")) {
                        Logger.verbose("User device SSID: " + engine.configData.deviceSSID + " scan device type: " + scanResult.deviceSSID);

                        return engine.configData.deviceSSID.equalsIgnoreCase(scanResult.deviceSSID);
                    }

                    if (TextUtils.isEmpty(inputRandomStr) || TextUtils.isEmpty(scanRandomStr))
                        return false;

                    String inputDeviceType = StringUtils.parseSsidSuffix(engine.configData.deviceSSID);
                    final String scanDeviceType = StringUtils.parseSsidSuffix(scanResult.deviceSSID);

                    Logger.verbose("User device type: " + inputDeviceType + " scan device type: " + scanDeviceType);

                    // An empty parsed type again leaves the full random code to decide.
                    if (TextUtils.isEmpty(inputDeviceType))
                        return engine.configData.randomCodeStr.equalsIgnoreCase(scanResult.randomCode);

                    Logger.verbose("User random str: " + inputRandomStr + " scan random str: " + scanRandomStr);
                    final boolean deviceTypeMatch = inputDeviceType.equalsIgnoreCase(scanDeviceType);
                    final boolean randomMatch = scanResult.randomCode.equalsIgnoreCase(engine.configData.randomCodeStr);

                    // The type and the full code must both match.
                    return deviceTypeMatch && randomMatch;
                }
            }
            // Unknown versions fall through to the final false.
            default: {
                break;
            }
        }
        return false;
    }
}
