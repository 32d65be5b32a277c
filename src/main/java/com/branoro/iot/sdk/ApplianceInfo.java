/*
 * Holds the same appliance fields as ApplianceBaseInfo but extends BaseMessage directly, so
 * neither type can be assigned to the other.
 */
package com.branoro.iot.sdk;

public class ApplianceInfo extends BaseMessage {
    public String applianceId;
    public String userId;
    public String sn;
    public String applianceName;
    public String applianceType;
    public String applianceDes;
    public String tips;
    public String wifiVersion;
    public String loginAccount;
    public String modelNumber;
}
