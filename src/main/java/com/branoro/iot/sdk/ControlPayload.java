package com.branoro.iot.sdk;

public final class ControlPayload extends Payload {
    protected byte flag;
    protected byte[] body;
    protected byte type;
    protected byte subtype;

    public ControlPayload(byte b, byte b2, byte[] bArr) {
        this.type = b;
        this.subtype = b2;
        // Flag is fixed at -96 (0xA0) for every control frame.
        this.flag = (byte) -96;
        this.body = bArr;
    }

    public final byte[] encode() {
        return Frame.build(this.body, this.flag, this.type, this.subtype).rawFrame;
    }
}
