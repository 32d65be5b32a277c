/*
 * Keeps only the first payload byte of a packet; a null or empty payload gives null rather than a
 * result.
 */
package com.branoro.iot.sdk;

public class SingleByteResult extends ParseResult {

    private byte value;

    @Override
    public final ParseResult parse(Packet packet) {
        final byte[] result = packet.payload;

        if (result == null || result.length <= 0) {
            return null;
        }

        SingleByteResult r = new SingleByteResult();
        r.value = result[0];
        return r;
    }
}
