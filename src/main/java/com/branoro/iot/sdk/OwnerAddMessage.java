package com.branoro.iot.sdk;

/**
 * Push "appliance/owner/add": an appliance was bound to the current account; onlineStatus "1"
 * means online. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class OwnerAddMessage extends BaseMessage {
    public String applianceId;
    public String sn;
    public String applianceName;
    public String applianceDes;
    public String wifiVersion;
    public String applianceType;
    public String modelNumber;
    /**
     * A string, not a flag: compare it with "1" instead of parsing it as a boolean.
     */
    public String onlineStatus;
    public String tips;
}
