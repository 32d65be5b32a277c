package com.branoro.iot.sdk;

/**
 * Holds a device's ip, mac and a flag byte.
 */
public final class DeviceAddressPayload extends Payload {
    public byte flags;
    public String ip;
    public String mac;

    public DeviceAddressPayload(String str, String str2, byte b) {
        this.ip = str;
        this.mac = str2;
        this.flags = b;
    }
}
