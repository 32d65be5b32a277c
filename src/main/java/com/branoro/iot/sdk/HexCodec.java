package com.branoro.iot.sdk;

/**
 * Hex and key helpers of the secure transport layer; the conversions are those of {@link ByteUtils}.
 */
public final class HexCodec {

    private HexCodec() {
    }

    public static String bytesToHex(byte[] data) {
        return ByteUtils.toHexString(data);
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        return ByteUtils.xor(a, b);
    }

    /**
     * Prefix comparison: true when data begins with expected (equal arrays match too).
     */
    public static boolean bytesMatch(byte[] expected, byte[] data) {
        // Argument order matters: expected comes first; swapping the arguments tests the other
        // array as the prefix.
        return ByteUtils.startsWith(expected, data);
    }

    /**
     * Session key of the TCP key agreement: the agreement key k1 XORed with the key material the device sent.
     */
    public static byte[] deriveKey(byte[] k1, byte[] plain) {
        // Identical to xor(k1, plain); unequal lengths are handled exactly as ByteUtils.xor
        // handles them.
        return ByteUtils.xor(k1, plain);
    }
}
