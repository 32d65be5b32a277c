/*
 * Wraps JCE AES in CBC mode with no padding behind a lazily created singleton, plus a helper that
 * pads input up to a 16-byte multiple. The encrypt and decrypt methods log each checked JCE
 * exception and map it to an SstException code: 200–205 for encryption and 210–215 for decryption.
 * Both directions use the same all-zero IV, so callers only have to agree on the key. Callers must
 * pass block-aligned data, because NoPadding rejects any other length.
 */
package com.branoro.iot.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * volatile so that the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile AesCipher instance = null;

    /**
     * Double-checked locking: a cheap unsynchronized read first, then a re-check under the class
     * lock, so concurrent first callers create only one instance.
     */
    public static AesCipher getInstance() {
        if (instance == null) {
            synchronized (AesCipher.class) {
                if (instance == null) {
                    instance = new AesCipher();
                }
            }
        }
        return instance;
    }

    /**
     * Input whose length is already a multiple of 16 comes back as the same array, not a copy.
     */
    public static byte[] padToBlock(byte[] input) {
        if (input.length % 16 == 0) {
            return input;
        }
        byte[] padded;
        int length = input.length;
        // padLength is always 16 here because aligned input returned above; e.g. length 20 gives
        // 20 + 16 - 4 = 32.
        int padLength = length % 16 == 0 ? 0 : 16;
        int paddedLength = length + padLength - (length % 16);

        padded = new byte[paddedLength];
        Random random = new Random();
        // The whole buffer is filled with random ASCII hex-digit characters first, then the input
        // is copied over the front. Only the bytes past input.length keep the filler.
        for (int i = 0; i < padded.length; ++i) {
            padded[i] = (byte) "0123456789abcdef".charAt(random.nextInt(16));
        }
        System.arraycopy(input, 0, padded, 0, input.length);
        return padded;
    }

    // AES/CBC encryption with a zero IV and no padding
    public static byte[] encryptAES(byte[] raw, byte[] keyBytes) throws SstException {
        SecretKeySpec keySpec;
        Cipher cipher;
        byte[] encrypted;
        try {
            keySpec = new SecretKeySpec(keyBytes, "AES");
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            try {
                // 16 zero bytes as IV; decryptAES uses the same value, so the two ends agree
                // without sending an IV.
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
            } catch (InvalidAlgorithmParameterException e) {
                Logger.e("encryptAES error", e.getMessage());
                throw new SstException(200);
            }
            // With NoPadding, raw must be a multiple of 16 bytes; any other length raises
            // IllegalBlockSizeException, which maps to 204.
            encrypted = cipher.doFinal(raw);
        } catch (NoSuchAlgorithmException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(201);
        } catch (NoSuchPaddingException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(202);
        } catch (InvalidKeyException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(203);
        } catch (IllegalBlockSizeException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(204);
        } catch (BadPaddingException e) {
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(205);
        }
        return encrypted;
    }

    // decrypts with a hex-encoded key
    public static byte[] decryptAESWithKeyString(byte[] data, String key) throws SstException {
        // The key string is decoded from hex first; a decoded length that AES does not accept
        // surfaces as InvalidKeyException, code 213.
        return decryptAES(data, HexCodec.hexToBytes(key));
    }

    public static byte[] decryptAES(byte[] data, byte[] keyBytes) throws SstException {
        SecretKeySpec keySpec;
        Cipher cipher;
        byte[] decrypted;

        try {
            keySpec = new SecretKeySpec(keyBytes, "AES");
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            try {
                // Must match the zero IV used in encryptAES.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
            } catch (InvalidAlgorithmParameterException e) {
                Logger.e("encryptAES error", e.getMessage());
                throw new SstException(210);
            }
            // Output is as long as the input and nothing is stripped, so callers remove the
            // counter and padding themselves using the header's pad nibble.
            decrypted = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(211);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(212);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(213);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(214);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Logger.e("encryptAES error", e.getMessage());
            throw new SstException(215);
        }

        return decrypted;
    }
}
