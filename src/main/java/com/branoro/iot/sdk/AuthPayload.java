package com.branoro.iot.sdk;

public final class AuthPayload extends Payload {
    private String deviceSn;
    private String deviceId;

    public AuthPayload(String deviceSn, String deviceId) {
        this.deviceSn = deviceSn;
        this.deviceId = deviceId;
    }

    /**
     * Fixed 38 bytes: serial number in 0..31 and the 6 bytes of the hex device id in 32..37; absent
     * parts stay zero, and a shorter serial number is zero-padded.
     */
    public final byte[] encode() {
        byte[] data = new byte[38];
        if (this.deviceSn != null && this.deviceSn.length() > 0) {
            System.arraycopy(this.deviceSn.getBytes(), 0, data, 0, Math.min(this.deviceSn.getBytes().length, 32));
        }
        if (this.deviceId != null && this.deviceId.length() > 0) {
            System.arraycopy(ByteUtils.hexToBytes(this.deviceId), 0, data, 32, 6);
        }
        return data;
    }
}
