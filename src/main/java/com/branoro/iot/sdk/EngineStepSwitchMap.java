/*
 * Maps MSmartDeviceConfigStep ordinals to case numbers 1 to 4 for CONNECT_ROUTER,
 * SEND_MSC_BROADCAST, FIND_DEVICE_IN_ROUTER and ACTIVE_DEVICE, the four steps
 * MessageHandlerCallback dispatches. Other constants read 0, and a constant missing at runtime
 * only leaves its slot at 0.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;

final class EngineStepSwitchMap {

    static final int[] map = new int[MSmartDeviceConfigStep.values().length];

    static {
        try {
            map[MSmartDeviceConfigStep.CONNECT_ROUTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.SEND_MSC_BROADCAST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[MSmartDeviceConfigStep.ACTIVE_DEVICE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }

}
