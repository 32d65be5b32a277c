/*
 * Maps MSmartDeviceConfigStep ordinals to case numbers 1 to 5 for five steps,
 * FIND_DEVICE_IN_ROUTER through ACTIVE_DEVICE; every other constant keeps 0.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;

final class ConfigStepSwitchMap {
    /**
     * Sized by the enum's constant count, so any ordinal is a valid index.
     */
    static final int[] map = new int[MSmartDeviceConfigStep.values().length];

    static {
        // Each entry has its own try. A constant missing at runtime (NoSuchFieldError) then only
        // leaves that slot at 0, instead of failing class loading.
        try {
            map[MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.CONNECT_DEVICE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.WRITE_DEVICE_ID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.ACTIVE_DEVICE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }

}
