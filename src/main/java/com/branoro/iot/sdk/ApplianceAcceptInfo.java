/*
 * Appliance message fields plus an accept string; fields redeclared here hide the same-named ones
 * of ApplianceBaseInfo, so a reference typed as the base class reads a separate set of fields.
 */
package com.branoro.iot.sdk;

public class ApplianceAcceptInfo extends ApplianceBaseInfo {
    public static final String ACCEPT = "1";
    public String accept;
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
