package com.branoro.iot.sdk;

/**
 * Holds a device's ip, mac and a flag byte.
 */
public final class DeviceAddressPayload extends Payload {
    public byte flags;
    public String ip;
    public String mac;

    public DeviceAddressPayload(String ssid, String password, byte security) {
        this.ip = ssid;
        this.mac = password;
        this.flags = security;
    }

    /**
     * Body of the 0x68 Wi-Fi write, where ip carries the router SSID, mac its password and flags
     * the security code: [len]ssid, [len]password (both UTF-8), security byte.
     */
    public final byte[] encode() {
        byte[] ssid = this.ip == null ? new byte[0] : this.ip.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] pwd = this.mac == null ? new byte[0] : this.mac.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] body = new byte[ssid.length + pwd.length + 3];
        body[0] = (byte) ssid.length;
        System.arraycopy(ssid, 0, body, 1, ssid.length);
        body[ssid.length + 1] = (byte) pwd.length;
        System.arraycopy(pwd, 0, body, ssid.length + 2, pwd.length);
        body[body.length - 1] = this.flags;
        return body;
    }
}
