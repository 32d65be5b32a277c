/*
 * The field set of ApplianceInfo plus an onlineStatus string, extending BaseMessage directly.
 */
package com.branoro.iot.sdk;

public class ApplianceStatusInfo extends BaseMessage {
    public String applianceId;
    public String userId;
    public String sn;
    public String applianceName;
    public String applianceType;
    public String applianceDes;
    public String tips;
    public String wifiVersion;
    public String onlineStatus;


    public String loginAccount;
    public String modelNumber;

}
