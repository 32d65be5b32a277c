package com.branoro.iot.sdk;

import android.text.TextUtils;

/**
 * Binds a device id to the device with the given sn, creating that entry if needed, and sets its
 * key derived from the id.
 */
final class SetDeviceIdTask implements Runnable {
    final String deviceId;
    final String sn;
    final DeviceManager manager;

    SetDeviceIdTask(DeviceManager deviceManager, String str, String str2) {
        this.manager = deviceManager;
        this.deviceId = str;
        this.sn = str2;
    }

    public final void run() {
        try {
            DeviceService instance = DeviceService.getInstance();
            String str = this.deviceId;
            String str2 = this.sn;
            try {
                // A missing sn throws into the catch below; a missing device id does nothing.
                if (str2 == null || "".equals(str2)) {
                    throw new IllegalArgumentException("Invalid sn");
                } else if (str != null && !"".equals(str)) {
                    DeviceRegistry deviceRegistry = instance.registry;
                    if (!TextUtils.isEmpty(str)) {
                        DeviceInfo deviceInfo = deviceRegistry.findBySn(str2);
                        Logger.d("\u8bbe\u7f6edevice sn = " + str2 + " deviceId:" + str);
                        if (deviceInfo == null) {
                            Logger.d("device == null sn =" + str2);
                            deviceInfo = new DeviceInfo();
                            deviceInfo.sn = str2;
                            deviceRegistry.addDevice(deviceInfo);
                        }
                        KeyManager.getInstance();
                        // The derived key is hex and is turned into bytes before storing.
                        deviceRegistry.handleUdpKeyData(deviceInfo, ByteUtils.hexToBytes(KeyManager.decryptKey(str)));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
    }
}
