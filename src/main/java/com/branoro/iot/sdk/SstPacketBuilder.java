/*
 * Builds key-agreement frames around a fixed 8-byte header: a token frame that sends the token in
 * clear, and an encrypted frame of ciphertext plus the SHA-256 of the plaintext. It also decrypts
 * and checks UDP key-agreement replies. It derives the Wi-Fi master key as the hex SHA-256 of
 * SSID, password and device key.
 */
package com.branoro.iot.sdk;

import java.net.DatagramPacket;
import java.util.Arrays;

public final class SstPacketBuilder {
    private AesCipher cipher;

    public SstPacketBuilder() {
        this.cipher = AesCipher.getInstance();
    }

    protected static byte[] buildTokenPacket(byte[] token) {
        byte[] packet;
        if (token == null) {
            Logger.i("token is null");
            return null;
        } else {
            byte[] fixedHeader = buildFixedHeader();
            // Header plus token; e.g. a 16-byte token gives a 24-byte frame.
            packet = new byte[8 + token.length];
            System.arraycopy(fixedHeader, 0, packet, 0, 8);
            System.arraycopy(token, 0, packet, 8, token.length);
        }
        return packet;
    }

    protected static byte[] buildEncryptedPacket(byte[] plaintext, String key) throws SstException {
        byte[] header = buildFixedHeader();
        // The hash covers the plaintext only, matching the receiver's plaintext-plus-hash check.
        // The plaintext must be a multiple of 16; 32 random bytes give 8 + 32 + 32 = 72 bytes.
        byte[] hash = Sha256Verifier.sha256(plaintext);
        byte[] ciphertext = AesCipher.encryptAES(plaintext, HexCodec.hexToBytes(key));
        byte[] authenticatedPacket = new byte[header.length + ciphertext.length + hash.length];
        System.arraycopy(header, 0, authenticatedPacket, 0, 8);
        System.arraycopy(ciphertext, 0, authenticatedPacket, 8, ciphertext.length);
        System.arraycopy(hash, 0, authenticatedPacket, ciphertext.length + 8, hash.length);
        return authenticatedPacket;
    }

    protected static byte[] decryptUdpResponse(DatagramPacket packet, String key) throws SstException {
        byte[] packetData = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
        // Layout: 8-byte header, ciphertext, 32-byte hash, 16-byte tail. The hash offset of 40 and
        // the 64-byte buffer assume 32 bytes of ciphertext.
        byte[] encrypted = Arrays.copyOfRange(packetData, 8, packetData.length - 32 - 16);
        byte[] hash = Arrays.copyOfRange(packetData, 40, packetData.length - 16);
        byte[] aggregatedData = new byte[64];
        byte[] decrypted = AesCipher.decryptAES(encrypted, HexCodec.hexToBytes(key));
        System.arraycopy(decrypted, 0, aggregatedData, 0, decrypted.length);
        System.arraycopy(hash, 0, aggregatedData, decrypted.length, 32);
        boolean verify = Sha256Verifier.verifySha256Trailer(aggregatedData);
        if (!verify) {
            Logger.e("kagreement", "udp hash校验失败");
            throw new SstException(115);
        } else {
            return decrypted;
        }
    }

    private static byte[] buildFixedHeader() {
        // Same magic as PacketCodec. kindByte's second byte lands at index 5 and is then
        // overwritten by extra2Bytes, which fills indexes 5–7.
        byte[] magicBytes = new byte[]{(byte) 0x83, (byte) 0x70};
        byte[] extraBytes = new byte[]{(byte) 0x00, (byte) 0x40};
        byte[] kindByte = new byte[]{(byte) 0x20, (byte) 0x00};
        byte[] extra2Bytes = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00};
        byte[] header = new byte[8];
        System.arraycopy(magicBytes, 0, header, 0, magicBytes.length);
        System.arraycopy(extraBytes, 0, header, 2, extraBytes.length);
        System.arraycopy(kindByte, 0, header, 4, kindByte.length);
        System.arraycopy(extra2Bytes, 0, header, 5, extra2Bytes.length);
        return header;
    }

    public static String makeR3(String ssid, String pass, byte[] deviceCipherKey) throws SstException {
        Logger.i("sstdev", "getR3");
        // getBytes uses the platform default charset. The result is 64 hex chars of a 32-byte
        // digest, which hexToBytes turns back into a 32-byte AES key.
        byte[] allBytes = (ssid+pass).getBytes();
        byte[] temp = new byte[allBytes.length + deviceCipherKey.length];
        System.arraycopy(allBytes, 0, temp, 0, allBytes.length);
        System.arraycopy(deviceCipherKey, 0, temp, allBytes.length, deviceCipherKey.length);
        return HexCodec.bytesToHex(Sha256Verifier.sha256(temp));
    }
}
