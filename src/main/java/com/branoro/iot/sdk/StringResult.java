/*
 * Turns a packet payload into its hex string via ByteUtils.toHexString and stores it in text; a
 * null or empty payload yields null.
 */
package com.branoro.iot.sdk;

public class StringResult extends ParseResult {

    /**
     * Device response data
     */
    public String text;

    @Override
    public final ParseResult parse(Packet packet) {
        final byte[] result = packet.payload;

        if (result == null || result.length == 0) {
            return null;
        }

        StringResult stringResult = new StringResult();
        stringResult.text = ByteUtils.toHexString(result);
        return stringResult;
    }
}
