/*
 * Converts the single scan result from discovery into a one-element list of DeviceModel for the
 * caller, and names the device from the stored device-type table. A null result yields an empty
 * list, and errors from discovery are not passed on.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Handle the discovery result. */

final class DiscoveryResultConverter implements MSmartDataCallback {

    final UserDeviceManagerImpl service;

    final MSmartDataCallback callback;

    DiscoveryResultConverter(UserDeviceManagerImpl service, MSmartDataCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Object data) {

        final DeviceScanResult scanResult = (DeviceScanResult) data;

        List<DeviceModel> devices = new ArrayList<>();
        if (null != scanResult) {

            // Builds a map from type-code string to display name from every stored row; when codes
            // repeat, the last row wins.
            final Map<String, String> deviceNameMap = new HashMap<>();
            final List<DeviceTypeName> list = service.deviceTypeTable.findAll();
            for (DeviceTypeName entity : list) {
                deviceNameMap.put(entity.deviceType, entity.deviceTypeName);
            }
            list.clear();

            // The key is "0x" followed by ByteUtils.toHex of the scanned type, and it must match
            // the table's deviceType text exactly; an unknown type gives a null name.
            String deviceTypeCode = "0x" + ByteUtils.toHex(scanResult.deviceType);
            String deviceTypeName = deviceNameMap.get(deviceTypeCode);
            DeviceModel device = new DeviceModel();
            device.setDeviceId(scanResult.deviceID);
            device.setDeviceIP(scanResult.deviceIP);
            device.setDeviceMAC(ByteUtils.toHexString(scanResult.deviceMAC));
            // The name comes from StringUtils.buildPrefixedId with the type name, SN and SSID, and
            // the type name passed in may be null.
            device.setDeviceName(StringUtils.buildPrefixedId(deviceTypeName, scanResult.deviceSN, scanResult.deviceSSID));
            device.setDeviceSN(scanResult.deviceSN);
            device.setDeviceSSID(scanResult.deviceSSID);
            // The subtype is stored as a decimal string; for example, 5 becomes "5".
            device.setDeviceSubType(String.valueOf(scanResult.deviceSubType));
            device.setDeviceType(deviceTypeCode);
            device.setDeviceWPSCode(scanResult.randomCode);
            devices.add(device);
        }

        // onComplete is always called, with zero or one device.
        this.callback.onComplete(devices);
    }

    @Override
    public final void onError(MSmartErrorMessage error) {
        // Do nothing.
    }
}
