/*
 * Plain public-field message holding an appliance's identifiers, name, type, description and
 * account fields on top of BaseMessage.
 */
package com.branoro.iot.sdk;

public class ApplianceBaseInfo extends BaseMessage {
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
