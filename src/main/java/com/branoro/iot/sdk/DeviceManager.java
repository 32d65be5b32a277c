package com.branoro.iot.sdk;

import android.text.TextUtils;

/**
 * Process-wide singleton using double-checked locking on a volatile field.
 */
public class DeviceManager {
    public static volatile DeviceManager instance;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs SetDeviceIdTask on a shared cached pool; errors are only printed there.
     */
    public final void setDeviceIdAsync(final String str, final String str2) {
        ThreadPools.getCachedThreadExecutor().execute(new SetDeviceIdTask(this, str, str2));
    }

    /**
     * An IllegalArgumentException from DeviceService is swallowed.
     */
    public static void putDeviceInfo(String str, String str2) {
        try {
            DeviceService.getInstance();
            DeviceService.putDeviceInfo(str, str2);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Returns silently on an empty cipher key; any other empty or null argument throws
     * IllegalArgumentException to the caller.
     */
    public static void updateDevice(String udpId, String cipherKey, String ip, String deviceId) {
        if (TextUtils.isEmpty(cipherKey)) {
            return;
        }
        DeviceInfo findByIp;
        {
            DeviceService instance = DeviceService.getInstance();
            if (udpId == null || cipherKey == null || ip == null || deviceId == null || "".equals(udpId) || "".equals(cipherKey) || "".equals(ip) || "".equals(deviceId)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            DeviceRegistry deviceRegistry = instance.registry;
            if (udpId == null || cipherKey == null || ip == null || deviceId == null || "".equals(udpId) || "".equals(cipherKey) || "".equals(ip) || "".equals(deviceId)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            // Devices are looked up by ip first; a missing ip entry means the device may have
            // moved.
            findByIp = DeviceRegistry.getInstance().findByIp(ip);
            if (findByIp == null) {
                // drop a stale entry with the same sn before creating one for this ip
                if (TextUtils.isEmpty(deviceId)) {
                    Logger.d("sn 无法移除设备");
                } else {
                    Logger.d("移除设备 sn: " + deviceId);
                    DeviceInfo findBySn = deviceRegistry.findBySn(deviceId);
                    if (findBySn != null) {
                        Logger.d("移除设备 sn: " + findBySn.sn + ", ip = " + findBySn.ip);
                        synchronized (deviceRegistry.devices) {
                            deviceRegistry.devices.remove(findBySn);
                        }
                    }
                }
                findByIp = DeviceRegistry.getInstance().getOrCreateByIp(ip);
            }
            // Fields and the derived device key are rewritten only when key, ip or sn changed, so
            // repeated calls with the same values do nothing.
            if (!(cipherKey.equals(findByIp.cipherKey) && ip.equals(findByIp.ip) && deviceId.equals(findByIp.sn))) {
                findByIp.setCipherKey(cipherKey);
                findByIp.sn = deviceId;
                findByIp.setIp(ip);
                KeyManager.getInstance();
                findByIp.setUdpId(KeyManager.decryptKey(udpId));
            }
        }
    }
}
