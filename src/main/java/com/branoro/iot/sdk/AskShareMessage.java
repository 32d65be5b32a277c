package com.branoro.iot.sdk;

/**
 * Push "appliance/user/ask/share": a user asks the owner for a share of an appliance. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class AskShareMessage extends BaseMessage {
    /**
     * Every value stays a String as parsed from the push JSON; nothing is converted or checked
     * here.
     */
    public String loginAccount;
    public String userId;
    public String applianceId;
    public String sn;
    public String applianceType;
    public String modelNumber;
    public String applianceName;
    public String applianceDes;
    public String tips;
}
