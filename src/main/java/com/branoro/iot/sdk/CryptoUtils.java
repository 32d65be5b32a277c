package com.branoro.iot.sdk;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's hashing, encoding and symmetric crypto, shared with the cloud stand-in (which uses the
 * same methods to check signs and to encrypt what the SDK decrypts). Every method is static and
 * deterministic. Text is always UTF-8; hex is lower case (ByteUtils.toHexString).
 * <ul>
 * <li>{@link #digest(String)}: SHA-256 of the text, as 64 hex digits (the request sign).</li>
 * <li>{@link #hash(String)}: the password hash; the same SHA-256 hex as digest.</li>
 * <li>{@link #encode(String)}: standard Base64 (with padding, no line breaks) of the text.</li>
 * <li>{@link #encrypt(String, String)} / {@link #decrypt(String, String)}: AES-128 in
 * AES/ECB/PKCS5Padding. The AES key is the first 16 bytes of SHA-256(key text); a null key is the
 * text "null". Cipher text is hex. decrypt gives null when the input is not such a cipher text.</li>
 * <li>{@link #encodeToken(String, String)}: the data key of a session, digest(accessToken + secretKey).</li>
 * <li>{@link #md5(byte[])}: the MD5 digest (16 bytes).</li>
 * <li>{@link #sign(byte[])}: the checksum of a 5A5A packet. No key is given to it, so it is the MD5
 * digest of the bytes (16 bytes).</li>
 * <li>{@link #compress(byte[])} / {@link #decompress(byte[])}: zlib (java.util.zip Deflater /
 * Inflater, default level). decompress throws IllegalArgumentException on data that is not zlib.</li>
 * </ul>
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    public static String digest(String text) {
        // String.valueOf turns a null text into the four letters "null", so digest(null) hashes
        // that word and never throws.
        return ByteUtils.toHexString(messageDigest("SHA-256", String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    public static String hash(String text) {
        return digest(text);
    }

    public static String encode(String text) {
        return Base64.encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * @return the hex cipher text of the UTF-8 plain text
     */
    public static String encrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
            // PKCS5 padding always adds 1 to 16 bytes. A 5-byte text gives 16 cipher bytes and a
            // 16-byte text gives 32, so the hex length is always a multiple of 32.
            return ByteUtils.toHexString(cipher.doFinal(String.valueOf(plain).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * @return the plain text, or null when the cipher text is not valid hex AES for this key
     */
    public static String decrypt(String cipherHex, String key) {
        if (cipherHex == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
            // A wrong key usually surfaces as a padding failure. That failure and any
            // IllegalArgumentException from the hex conversion both end in null rather than an
            // exception.
            return new String(cipher.doFinal(ByteUtils.hexToBytes(cipherHex)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.error("CryptoUtils", "Decrypt failed: " + e.getMessage());
            return null;
        }
    }

    public static String encodeToken(String accessToken, String secretKey) {
        // The two parts are joined with no separator, so ("ab", "c") and ("a", "bc") give the same
        // data key.
        return digest(accessToken + secretKey);
    }

    public static byte[] md5(byte[] data) {
        return messageDigest("MD5", data);
    }

    public static byte[] sign(byte[] data) {
        return md5(data);
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            // The capacity is only a first guess; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
            byte[] buffer = new byte[1024];
            // finish() was called, so the loop runs until the zlib trailer is written. An empty
            // input still yields a short header-and-trailer stream.
            while (!deflater.finished()) {
                int n = deflater.deflate(buffer);
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Without this check, inflate would keep returning 0 on cut-off input or on a
                // stream that asks for a preset dictionary, and the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Truncated zlib data");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Not zlib data", e);
        } finally {
            // end() frees the native zlib state. Being in finally, it also runs when the data is
            // rejected.
            inflater.end();
        }
    }

    private static SecretKeySpec aesKey(String key) {
        byte[] keyHash = messageDigest("SHA-256", String.valueOf(key).getBytes(StandardCharsets.UTF_8));
        // Keeping 16 of the 32 hash bytes selects AES-128. Keeping 24 or 32 would switch to
        // AES-192 or AES-256, and existing cipher texts would no longer decrypt.
        return new SecretKeySpec(Arrays.copyOf(keyHash, 16), "AES");
    }

    private static byte[] messageDigest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256 and MD5, so this is not expected to be
            // reached.
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }
}
