/*
 * Parses a packet into its second payload byte, returning null when the payload is null or holds
 * fewer than two bytes.
 */
package com.branoro.iot.sdk;

public class SecondByteResult extends ParseResult {
    public byte value;

    @Override
    public final ParseResult parse(Packet packet) {
        byte[] body = packet.payload;
        if (body != null && body.length > 1) {
            SecondByteResult result = new SecondByteResult();
            result.value = body[1];
            return result;
        } else {
            return null;
        }

    }
}
