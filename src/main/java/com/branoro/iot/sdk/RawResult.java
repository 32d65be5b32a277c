/*
 * A parse result that keeps a reference to the packet's payload array and returns itself.
 */
package com.branoro.iot.sdk;

public class RawResult extends ParseResult {
    public byte[] payload;

    @Override
    public final ParseResult parse(Packet packet) {
        this.payload = packet.payload;
        return this;
    }
}
