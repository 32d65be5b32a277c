/*
 * Keeps the device records in DeviceRegistry up to date from setup data. updateDevice checks its
 * four strings and finds the record for the ip; if there is none, it removes any record with the
 * same sn and creates one for the ip. It then writes the key, sn, ip and decrypted udpId when any
 * of the first three has changed. setDeviceIdAsync runs SetDeviceIdTask on a cached pool, and
 * putDeviceInfo passes router credentials to DeviceService and drops argument errors.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

public class DeviceManager {
    public static volatile DeviceManager instance;

    private DeviceManager() {
    }

    /**
     * Double-checked creation on the volatile field yields a single instance across threads.
     */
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

    public final void setDeviceIdAsync(final String deviceId, final String sn) {
        // Returns at once; errors inside the task are only printed.
        ThreadPools.getCachedThreadExecutor().execute(new SetDeviceIdTask(this, deviceId, sn));
    }

    public static void putDeviceInfo(String routerSsid, String routerPassword) {
        try {
            DeviceService.getInstance();
            // An IllegalArgumentException from DeviceService is swallowed, so rejected credentials
            // fail silently.
            DeviceService.putDeviceInfo(routerSsid, routerPassword);
        } catch (IllegalArgumentException e) {
        }
    }

    public static void updateDevice(String udpId, String cipherKey, String ip, String sn) {
        // A null or empty key returns quietly, before the checks below that throw for the other
        // three strings.
        if (TextUtils.isEmpty(cipherKey)) {
            return;
        }
        DeviceInfo deviceInfo;
        {
            DeviceService service = DeviceService.getInstance();
            if (udpId == null || cipherKey == null || ip == null || sn == null || "".equals(udpId) || "".equals(cipherKey) || "".equals(ip) || "".equals(sn)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            DeviceRegistry deviceRegistry = service.registry;
            if (udpId == null || cipherKey == null || ip == null || sn == null || "".equals(udpId) || "".equals(cipherKey) || "".equals(ip) || "".equals(sn)) {
                throw new IllegalArgumentException("Invalid deviceID mac or ip or sn");
            }
            // Records are matched by ip first, looked up through the registry singleton.
            deviceInfo = DeviceRegistry.getInstance().findByIp(ip);
            if (deviceInfo == null) {
                // drop a stale entry with the same sn before creating one for this ip
                if (TextUtils.isEmpty(sn)) {
                    Logger.d("sn 无法移除设备");
                } else {
                    Logger.d("移除设备 sn: " + sn);
                    DeviceInfo staleInfo = deviceRegistry.findBySn(sn);
                    if (staleInfo != null) {
                        Logger.d("移除设备 sn: " + staleInfo.sn + ", ip = " + staleInfo.ip);
                        // The removal holds the devices list's monitor, so it is ordered with any
                        // other code that locks that list.
                        synchronized (deviceRegistry.devices) {
                            deviceRegistry.devices.remove(staleInfo);
                        }
                    }
                }
                deviceInfo = DeviceRegistry.getInstance().getOrCreateByIp(ip);
            }
            // The update is skipped only when all three fields match; udpId is rewritten only
            // together with them, so a changed udpId alone is not stored.
            if (!(cipherKey.equals(deviceInfo.cipherKey) && ip.equals(deviceInfo.ip) && sn.equals(deviceInfo.sn))) {
                deviceInfo.setCipherKey(cipherKey);
                deviceInfo.sn = sn;
                deviceInfo.setIp(ip);
                KeyManager.getInstance();
                // udpId arrives encrypted and is stored after KeyManager.decryptKey.
                deviceInfo.setUdpId(KeyManager.decryptKey(udpId));
            }
        }
    }
}
