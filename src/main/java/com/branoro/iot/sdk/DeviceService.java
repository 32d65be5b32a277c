package com.branoro.iot.sdk;

import android.text.TextUtils;

/**
 * Process-wide holder of the LAN device registry and of the router credentials used in the Wi-Fi
 * key agreement with a device.
 */
public final class DeviceService {
    /**
     * volatile is required for the double-checked locking below; without it, another thread could
     * see a reference to an instance that is not fully constructed.
     */
    private static volatile DeviceService instance;

    final DeviceRegistry registry = DeviceRegistry.getInstance();

    private DeviceService() {
    }

    public static DeviceService getInstance() {
        if (instance == null) {
            synchronized (DeviceService.class) {
                if (instance == null) {
                    instance = new DeviceService();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the router SSID and password as the key agreement credentials; empty values throw
     * IllegalArgumentException.
     */
    public static void putDeviceInfo(String routerSsid, String routerPassword) {
        if (TextUtils.isEmpty(routerSsid) || TextUtils.isEmpty(routerPassword)) {
            throw new IllegalArgumentException("Invalid router ssid or password");
        }
        // Replaces any earlier credentials; the empty check above means both values are always
        // non-empty here.
        KeyManager.getInstance().credentials = new KeyMaterial(routerSsid, routerPassword);
    }
}
