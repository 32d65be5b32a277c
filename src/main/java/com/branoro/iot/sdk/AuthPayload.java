package com.branoro.iot.sdk;

public final class AuthPayload extends Payload {
    private String deviceId;
    private String mac;

    public AuthPayload(String str, String str2) {
        this.deviceId = str;
        this.mac = str2;
    }

    /**
     * Fixed 38 bytes: device id in 0..31 and 6 mac bytes in 32..37; absent parts stay zero, and a
     * shorter id is zero-padded.
     */
    public final byte[] encode() {
        byte[] bArr = new byte[38];
        if (this.deviceId != null && this.deviceId.length() > 0) {
            System.arraycopy(this.deviceId.getBytes(), 0, bArr, 0, Math.min(this.deviceId.getBytes().length, 32));
        }
        if (this.mac != null && this.mac.length() > 0) {
            System.arraycopy(ByteUtils.hexToBytes(this.mac), 0, bArr, 32, 6);
        }
        return bArr;
    }
}
