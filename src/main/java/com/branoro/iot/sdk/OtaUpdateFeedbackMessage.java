package com.branoro.iot.sdk;

/**
 * Push "device/update/feedback": result of a firmware update. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class OtaUpdateFeedbackMessage extends BaseMessage {
    public String applianceId;
    /**
     * updateStatus is kept as text; fields that JsonParser does not fill stay null.
     */
    public String updateStatus;
    public String tips;
}
