package com.branoro.iot.sdk;

/**
 * Push "appliance/user/ask/share/response": the owner accepted (accept "1") or refused a share
 * request. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class AskShareResponseMessage extends BaseMessage {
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
     * Compare as text: only "1" means accepted, so null or any other value is a refusal.
     */
    public String accept;
    public String wifiVersion;
}
