package com.branoro.iot.sdk;

/**
 * Push "appliance/status/change/push": notice that an appliance's state changed. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class StatusChangeMessage extends BaseMessage {
    /**
     * Other payload keys are dropped, because only declared fields are filled.
     */
    public String applianceId;
    public String tips;
}
