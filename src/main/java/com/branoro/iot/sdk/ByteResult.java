/*
 * Parses a packet into its first payload byte; a null or empty payload yields null instead of a
 * result.
 */
package com.branoro.iot.sdk;

public class ByteResult extends ParseResult {

    private byte value;

    @Override
    public final ParseResult parse(Packet packet) {

        final byte[] payload = packet.payload;

        if (null == payload || payload.length == 0) return null;

        ByteResult parsed = new ByteResult();
        parsed.value = payload[0];
        return parsed;
    }
}
