package com.branoro.iot.sdk;

public final class StringPayload extends Payload {
    private final String reserved = null;
    private final String text;

    public StringPayload(String text) {
        this.text = text;
    }

    // 8-byte prefix whose last byte holds the text length, followed by the text
    public final byte[] encode() {
        byte[] bytes = this.text.getBytes();
        byte[] encoded = new byte[(bytes.length + 8)];
        encoded[7] = (byte) (bytes.length & 255);
        System.arraycopy(bytes, 0, encoded, 8, bytes.length);
        return encoded;
    }
}
