/*
 * Unwraps the packet payload as a Frame and reads a type byte and a 16-bit code from its body,
 * skipping the body's first byte.
 */
package com.branoro.iot.sdk;

public class DeviceByteShortResult extends ParseResult {

    public byte type;

    public short code;

    @Override
    public final ParseResult parse(Packet packet) {
        Frame frame = Frame.parse(packet.payload);
        if (frame == null) {
            return null;
        }
        byte[] body = frame.payload;
        if (body != null && body.length >= 3) {
            DeviceByteShortResult result = new DeviceByteShortResult();
            int pos = 1;
            result.type = body[pos];
            pos++;
            result.code = (short) (body[pos] & 0xFF);
            pos++;
            // The high byte is optional: for body 00 05 34 12 the type is 5 and the code is
            // 0x1234, while a three-byte body keeps only the low byte.
            if (body.length > pos) {
                result.code = (short) ((body[pos] << 8) | result.code);
            }
            return result;
        } else {
            return null;
        }
    }
}
