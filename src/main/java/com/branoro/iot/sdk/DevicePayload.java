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

    public DevicePayload(String str, String str2, String str3, byte[] bArr) {
        this.ssid = str;
        this.password = str2;
        this.bssid = str3;
        this.header = bArr;
    }

    // Layout: 16-byte header, then length-prefixed ssid, password and 6-byte bssid
    public final byte[] encode() {
        byte[] bArr;
        int i = 0;
        int length;
        if (!TextUtils.isEmpty(this.ssid)) {
            try {
                bArr = this.ssid.getBytes("UTF-8");
                length = bArr.length;
            } catch (UnsupportedEncodingException e) {
                Logger.w(TAG, e.getMessage());
                return null;
            }
        } else {
            bArr = null;
            length = 0;
        }
        // The password goes as UTF-8 bytes, like the ssid; the length byte counts those bytes.
        byte[] passwordBytes = TextUtils.isEmpty(this.password) ? null : this.password.getBytes(StandardCharsets.UTF_8);
        int length2 = passwordBytes == null ? 0 : passwordBytes.length;
        if (!TextUtils.isEmpty(this.bssid)) {
            i = 6;
        }
        // One length byte each for ssid, password and bssid; header must hold at least 16 bytes.
        byte[] bArr2 = new byte[((((length + 1) + 1) + length2) + 1 + i + 16)];
        System.arraycopy(this.header, 0, bArr2, 0, 16);
        bArr2[16] = (byte) length;
        if (length > 0) {
            System.arraycopy(bArr, 0, bArr2, 17, length);
        }
        length += 17;
        bArr2[length] = (byte) length2;
        length++;
        if (length2 > 0) {
            System.arraycopy(passwordBytes, 0, bArr2, length, length2);
        }
        length += length2;
        bArr2[length] = (byte) i;
        length++;
        if (i > 0) {
            System.arraycopy(ByteUtils.macToBytes(this.bssid), 0, bArr2, length, 6);
        }
        return bArr2;
    }
}
