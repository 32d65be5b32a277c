package com.branoro.iot.sdk;

public class ByteResult extends ParseResult {

    private byte value;

    @Override
    public final ParseResult parse(Packet packet) {

        final byte[] result = packet.payload;

        if (null == result || result.length == 0) return null;

        ByteResult r = new ByteResult();
        r.value = result[0];
        return r;
    }
}
