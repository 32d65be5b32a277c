/*
 * Computes SHA-256 digests and checks buffers whose last 32 bytes should equal the SHA-256 of
 * everything before them. A missing SHA-256 provider becomes SstException 22.
 */
package com.branoro.iot.sdk;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Sha256Verifier {
    @SuppressLint("NewApi")
    public static boolean verifySha256Trailer(byte[] packet) throws SstException {
        byte[] calculatedHash;
        // Input shorter than 32 bytes gives a negative top, which makes copyOfRange throw.
        int top = packet.length - 32;
        byte[] data = Arrays.copyOfRange(packet, 0, top);
        byte[] packetHash = Arrays.copyOfRange(packet, top, packet.length);
        calculatedHash = sha256(data);
        return HexCodec.bytesMatch(calculatedHash, packetHash);
    }

    public static byte[] sha256(byte[] data) throws SstException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(22);
        }
        digest.update(data);
        return digest.digest();
    }
}
