/*
 * Encodes a control message by passing the body, the fixed flag -96, the type and the subtype to
 * Frame.build and returning the raw frame bytes.
 */
package com.branoro.iot.sdk;

public final class ControlPayload extends Payload {
    protected byte flag;
    protected byte[] body;
    protected byte type;
    protected byte subtype;

    public ControlPayload(byte type, byte subtype, byte[] body) {
        this.type = type;
        this.subtype = subtype;
        this.flag = -96;
        this.body = body;
    }

    public final byte[] encode() {
        return Frame.build(this.body, this.flag, this.type, this.subtype).rawFrame;
    }
}
