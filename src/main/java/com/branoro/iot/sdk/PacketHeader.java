/*
 * Slices frames at fixed offsets: a 6-byte header, the payload, a 32-byte hash and, for "udp", a
 * 16-byte extra tail. It also reads the pad nibble and the 2-byte counter.
 */
package com.branoro.iot.sdk;

public final class PacketHeader {
    private final int headerLength = 6;
    /**
     * 16 for "udp", 0 for any other protocol string.
     */
    int extraLength = 0;

    public PacketHeader(String protocol) {
        if ("udp".equals(protocol)) {
            this.extraLength = 16;
        }
    }

    protected final byte[] getPayload(byte[] packet) {
        // Payload lies between the header and hash plus tail; e.g. an 86-byte UDP frame gives 86 -
        // 32 - 16 - 6 = 32 bytes.
        byte[] payload = new byte[packet.length - 32 - this.extraLength - this.headerLength];
        System.arraycopy(packet, this.headerLength, payload, 0, payload.length);
        return payload;
    }

    protected final byte[] getBody(byte[] packet) {
        // Body starts at offset 8, not at headerLength, and runs up to the extra tail.
        byte[] payload = new byte[packet.length - this.extraLength - 8];
        System.arraycopy(packet, 8, payload, 0, payload.length);
        return payload;
    }

    protected static byte[] getHeader(byte[] packet) {
        byte[] header = new byte[6];
        System.arraycopy(packet, 0, header, 0, header.length);
        return header;
    }

    protected final byte[] getHash(byte[] packet) {
        byte[] hash = new byte[32];
        System.arraycopy(packet, packet.length - this.extraLength - 32, hash, 0, hash.length);
        return hash;
    }

    protected static int getPadLength(byte[] packet) {
        // The shift sign-extends negative bytes, but & 0xf keeps only the high nibble, 0 to 15.
        return (packet[5] >> 4) & 0xf;
    }

    protected static int getCounter(byte[] packet) {
        byte[] counterBytes = new byte[2];
        System.arraycopy(packet, 0, counterBytes, 0, counterBytes.length);
        // Unsigned big-endian value, 0 to 65535.
        return (((counterBytes[0] << 8) & 0xFF00) | (counterBytes[1] & 0xFF));
    }
}
