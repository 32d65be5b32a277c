package com.branoro.iot.sdk;

/**
 * Push "appliance/online/status/off": the appliance went offline on the cloud. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ApplianceOfflineMessage extends BaseMessage {
    /**
     * Carries the same two fields as ApplianceOnlineMessage; the two differ only in the push they
     * stand for.
     */
    public String applianceId;
    public String tips;
}
