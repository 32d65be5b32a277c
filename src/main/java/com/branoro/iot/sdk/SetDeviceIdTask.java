/*
 * Does the work of DeviceManager.setDeviceIdAsync off the caller's thread. It requires a non-empty
 * sn, finds the DeviceRegistry record with that sn or adds a new one, and hands the registry the
 * decrypted device id as bytes. Every error, including an empty sn, is only printed.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

final class SetDeviceIdTask implements Runnable {
    final String deviceId;
    final String sn;
    final DeviceManager manager;

    SetDeviceIdTask(DeviceManager deviceManager, String deviceId, String sn) {
        this.manager = deviceManager;
        this.deviceId = deviceId;
        this.sn = sn;
    }

    public final void run() {
        try {
            DeviceService deviceService = DeviceService.getInstance();
            try {
                // An empty sn throws here and lands in the catch below; an empty deviceId skips
                // the work without any message.
                if (sn == null || "".equals(sn)) {
                    throw new IllegalArgumentException("Invalid sn");
                } else if (deviceId != null && !"".equals(deviceId)) {
                    DeviceRegistry deviceRegistry = deviceService.registry;
                    if (!TextUtils.isEmpty(deviceId)) {
                        DeviceInfo deviceInfo = deviceRegistry.findBySn(sn);
                        Logger.d("\u8bbe\u7f6edevice sn = " + sn + " deviceId:" + deviceId);
                        if (deviceInfo == null) {
                            Logger.d("device == null sn =" + sn);
                            deviceInfo = new DeviceInfo();
                            deviceInfo.sn = sn;
                            deviceRegistry.addDevice(deviceInfo);
                        }
                        KeyManager.getInstance();
                        // deviceId is decrypted by KeyManager to a hex string, then turned into
                        // bytes for handleUdpKeyData.
                        deviceRegistry.handleUdpKeyData(deviceInfo, ByteUtils.hexToBytes(KeyManager.decryptKey(deviceId)));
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
