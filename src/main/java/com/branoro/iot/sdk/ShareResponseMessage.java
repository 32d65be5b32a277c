package com.branoro.iot.sdk;

/**
 * Push "appliance/user/share/response": a user accepted (accept "1") or refused a share. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ShareResponseMessage extends BaseMessage {
    public String loginAccount;
    public String userId;
    public String applianceId;
    public String sn;
    public String applianceType;
    public String modelNumber;
    public String applianceName;
    public String applianceDes;
    public String tips;
    /**
     * Kept as text. Acceptance is the string "1", so compare with equals rather than parsing a
     * number.
     */
    public String accept;
}
