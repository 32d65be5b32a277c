/*
 * Builds the body of a Wi-Fi setup message: the caller's 16-byte header, followed by the SSID, the
 * password and the router BSSID, each after a one-byte length. A null or empty part is sent as a
 * zero length with no bytes after it.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class DevicePayload extends Payload {
    private static final String TAG = "aL";
    private String ssid;
    private String password;
    private String bssid;
    private byte[] header;

    public DevicePayload(String ssid, String password, String bssid, byte[] header) {
        this.ssid = ssid;
        this.password = password;
        this.bssid = bssid;
        this.header = header;
    }

    // Layout: 16-byte header, then length-prefixed ssid, password and 6-byte bssid
    public final byte[] encode() {
        byte[] ssidBytes;
        int bssidLength = 0;
        int length;
        if (!TextUtils.isEmpty(this.ssid)) {
            try {
                ssidBytes = this.ssid.getBytes("UTF-8");
                length = ssidBytes.length;
            } catch (UnsupportedEncodingException e) {
                Logger.w(TAG, e.getMessage());
                return null;
            }
        } else {
            ssidBytes = null;
            length = 0;
        }
        // The password goes as UTF-8 bytes, like the ssid; the length byte counts those bytes.
        byte[] passwordBytes = TextUtils.isEmpty(this.password) ? null : this.password.getBytes(StandardCharsets.UTF_8);
        int passwordLength = passwordBytes == null ? 0 : passwordBytes.length;
        if (!TextUtils.isEmpty(this.bssid)) {
            // A non-empty bssid is read as a MAC string and takes exactly 6 bytes.
            bssidLength = 6;
        }
        // Example: ssid "Home", password "12345678" and a bssid give 16 + 1 + 4 + 1 + 8 + 1 + 6 =
        // 37 bytes.
        byte[] data = new byte[((((length + 1) + 1) + passwordLength) + 1 + bssidLength + 16)];
        // The header must hold at least 16 bytes; only the first 16 are copied.
        System.arraycopy(this.header, 0, data, 0, 16);
        // Each length goes in as a single byte.
        data[16] = (byte) length;
        if (length > 0) {
            System.arraycopy(ssidBytes, 0, data, 17, length);
        }
        // In the 37-byte example the ssid length is at 16, the ssid at 17..20, the password length
        // at 21, the password at 22..29, the bssid length at 30 and the bssid at 31..36.
        length += 17;
        data[length] = (byte) passwordLength;
        length++;
        if (passwordLength > 0) {
            System.arraycopy(passwordBytes, 0, data, length, passwordLength);
        }
        length += passwordLength;
        data[length] = (byte) bssidLength;
        length++;
        if (bssidLength > 0) {
            System.arraycopy(ByteUtils.macToBytes(this.bssid), 0, data, length, 6);
        }
        return data;
    }
}
