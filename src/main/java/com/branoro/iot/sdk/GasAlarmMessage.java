package com.branoro.iot.sdk;

/**
 * Push "gas/alarm/push": gas alarm of an appliance. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class GasAlarmMessage extends BaseMessage {
    /**
     * Any field that JsonParser does not fill stays null.
     */
    public String applianceId;
    public String tips;
}
