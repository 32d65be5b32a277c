/*
 * Splits the first two payload bytes into firstByte and secondByte; a null payload or one shorter
 * than two bytes gives null.
 */
package com.branoro.iot.sdk;

public class TwoByteResult extends ParseResult {

    public byte firstByte;
    public byte secondByte;

    @Override
    public final ParseResult parse(Packet packet) {
        final byte[] result = packet.payload;

        if (null == result || result.length < 2) return null;

        TwoByteResult r = new TwoByteResult();
        r.firstByte = result[0];
        r.secondByte = result[1];
        return r;
    }
}
