package com.branoro.iot.sdk;

/**
 * Analytics record of a successful device configuration run.
 */
public final class SuccessInfo extends BaseParams {

    /**
     * All values are stored as decimal strings. For example, a 4500 ms run stores duration "4500".
     */
    public SuccessInfo(int mode, String deviceType, long durationMs) {
        put("configMode", String.valueOf(mode));
        put("deviceType", deviceType);
        put("duration", String.valueOf(durationMs));
    }
}
