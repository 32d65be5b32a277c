/*
 * Mutable bean of nine String fields, each with a plain getter and setter that store or return the
 * value without checks. Any field may therefore be null until set and may also hold an empty
 * string. Implementing Serializable lets instances travel through Java serialization, for example
 * through a Bundle's putSerializable.
 */
package com.branoro.iot.sdk.business.model;

import java.io.Serializable;

/**
 * A device found by a LAN scan, as handed to MSmartUserDeviceManager.scanLanDevice callers.
 */
public class DeviceModel implements Serializable {

    private String deviceId;
    /**
     * IP and MAC are kept as text with no format check. A reader that needs an address object must
     * parse and validate them itself.
     */
    private String deviceIP;
    private String deviceMAC;
    private String deviceName;
    private String deviceSN;
    private String deviceSSID;
    private String deviceSubType;
    /**
     * Type and sub type are opaque strings here; this class never interprets or compares them.
     */
    private String deviceType;
    private String deviceWPSCode;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceIP() {
        return deviceIP;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getDeviceSSID() {
        return deviceSSID;
    }

    public void setDeviceSSID(String deviceSSID) {
        this.deviceSSID = deviceSSID;
    }

    public String getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(String deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceWPSCode() {
        return deviceWPSCode;
    }

    public void setDeviceWPSCode(String deviceWPSCode) {
        this.deviceWPSCode = deviceWPSCode;
    }
}
