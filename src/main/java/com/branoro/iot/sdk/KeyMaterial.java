package com.branoro.iot.sdk;

/**
 * The router's SSID and password, which key agreement passes together to makeR3.
 */
public final class KeyMaterial {
    public String ssid;
    public String password;

    public KeyMaterial(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
