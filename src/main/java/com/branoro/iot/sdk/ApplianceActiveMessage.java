package com.branoro.iot.sdk;

/**
 * Push "appliance/active": the appliance was activated again, possibly by another owner. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ApplianceActiveMessage extends BaseMessage {
    /**
     * The previous owner and the new owner are each given by account and by id.
     */
    public String applianceId;
    public String oldUserAccount;
    public String oldUserId;
    public String newUserAccount;
    public String newUserId;
    public String tips;
}
