package com.branoro.iot.sdk;

/**
 * Push "device/update/request": a firmware update is available; rule is the update rule. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class OtaUpdateRequestMessage extends BaseMessage {
    public String applianceId;
    /**
     * rule is held as unparsed text; fields that JsonParser does not fill stay null.
     */
    public String rule;
    public String tips;
}
