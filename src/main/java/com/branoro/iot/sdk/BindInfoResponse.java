package com.branoro.iot.sdk;

/**
 * Result of appliance/info/bind/get: what the cloud knows of a bound device.
 */
@SuppressWarnings("unused")
public class BindInfoResponse {
    /**
     * Serial number, encrypted with the appKey (CryptoUtils.decrypt(sn, appKey) gives it back).
     */
    public String sn;
    /**
     * Fields the reply omits stay null; nothing here fills defaults.
     */
    public String name;
    public String type;
    public String modelNumber;
    public String des;
    /**
     * "1" means online.
     */
    public String onlineStatus;
    /**
     * The owner's user id.
     */
    public String userId;
}
