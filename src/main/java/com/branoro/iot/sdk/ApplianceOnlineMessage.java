package com.branoro.iot.sdk;

/**
 * Push "appliance/online/status/on": the appliance came online on the cloud. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ApplianceOnlineMessage extends BaseMessage {
    /**
     * Keep in step with ApplianceOfflineMessage, which declares the same two fields.
     */
    public String applianceId;
    public String tips;
}
