/*
 * Maps each ConfigMode constant, at index constant minus one, to the case number startConfig
 * switches on; MODE_AP (3) sits at index 2 with value 3, and MODE_NONE stays 0.
 */
package com.branoro.iot.sdk;

final class ConfigModeMap {
    
    static final int[] ordinalMap = new int[DeviceConfigManager.ConfigMode.values().length];
    
    static {
        try {
            ordinalMap[DeviceConfigManager.ConfigMode.MODE_WIFI - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[DeviceConfigManager.ConfigMode.MODE_BLUETOOTH - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[DeviceConfigManager.ConfigMode.MODE_AP - 1] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
