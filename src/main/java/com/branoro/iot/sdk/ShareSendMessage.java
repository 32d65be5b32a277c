package com.branoro.iot.sdk;

/**
 * Push "appliance/user/share/send": an owner offers to share an appliance. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ShareSendMessage extends BaseMessage {
    /**
     * Fields are filled by name from the payload, so renaming one leaves it unfilled.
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
