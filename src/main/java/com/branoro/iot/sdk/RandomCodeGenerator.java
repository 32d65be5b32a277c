/*
 * Produces 16-value random codes for device configuration and their hex form, plus 16-character
 * random strings. generateRandomCode mixes two SecureRandom bytes with the CryptoUtils.md5 hash of
 * the router BSSID and device type. A static cache of issued codes stops the same code from being
 * handed out twice within two minutes. toHexString builds the key for that cache.
 */
package com.branoro.iot.sdk;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;


public class RandomCodeGenerator {

    private static final String TAG = "eu";

    private static RandomCodeGenerator instance;

    private RandomCodeGenerator() {
    }

    /**
     * Recent codes as hex strings (toHexString), so the repeat check compares their values.
     */
    private static Map<String, Long> randomCodeCache = new HashMap<>();

    /**
     * Creates the instance on first call; the object holds no state, since every other member is
     * static.
     */
    public static RandomCodeGenerator getInstance() {
        if (instance == null) {
            synchronized (RandomCodeGenerator.class) {
                instance = new RandomCodeGenerator();
            }
        }
        return instance;
    }

    /**
     * 生成16位随机码：前2位为随机字节，其余14位取自 BSSID 前6个字节与设备类型字节拼接后的 md5 结果。
     */
    public static int[] generateRandomCode(String bssid, String devType) {
        int[] randomCodeArray;
        while (true) {
            randomCodeArray = new int[16];

            // A null bssid returns the fresh, unfilled array at once and skips the cache.
            if (null == bssid) return randomCodeArray;
            byte[] bssidByteArray = ByteUtils.macToBytes(bssid);

            // If UTF-8 encoding fails, the hash source is just the six BSSID bytes; devType itself
            // must be non-null for getBytes.
            byte[] devTypeByteArray = new byte[0];
            try {
                devTypeByteArray = devType.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn(TAG, "create random code failed : " + e.getMessage());
            }

            // add required bytes to md5 source
            int length = devTypeByteArray.length + 6;
            // The source is six BSSID bytes followed by the device-type bytes, so a 2-byte type
            // gives 8 bytes; macToBytes must yield at least six bytes.
            byte[] newSource = new byte[length];
            // add the first 6 bssid bytes to md5 source
            System.arraycopy(bssidByteArray, 0, newSource, 0, 6);

            // add device type to md5 source
            System.arraycopy(devTypeByteArray, 0, newSource, 6, devTypeByteArray.length);

            Logger.debug(TAG, "newSource: " + ByteUtils.toHexString(newSource));
            // generate hash
            byte[] md5Array = CryptoUtils.md5(newSource);

            Logger.debug(TAG, "md5Array: " + ByteUtils.toHexString(md5Array));
            // generate first 2 random bytes
            SecureRandom random = new SecureRandom();
            byte[] randomByteArray = new byte[2];
            random.nextBytes(randomByteArray);

            // Indexes 0 and 1 get the random bytes and 2 to 15 get the first 14 hash bytes, each
            // converted to the range 0 to 255.
            for (int i = 0; i < 16; i++) {
                if (i < 2) {
                    randomCodeArray[i] = toUnsigned(randomByteArray[i]);
                } else {
                    randomCodeArray[i] = toUnsigned(md5Array[i - 2]);
                }
            }

            String key = toHexString(randomCodeArray);
            // For a given bssid and devType only the two random bytes vary, so a repeat means the
            // same pair came up again. A repeat younger than two minutes loops back for new random
            // bytes.
            if (!randomCodeCache.containsKey(key)) {
                randomCodeCache.put(key, System.currentTimeMillis());
                break;
            } else {
                // 超过2分钟
                if (System.currentTimeMillis() - randomCodeCache.get(key) > 1000 * 60 * 2) {
                    randomCodeCache.remove(key);
                    randomCodeCache.put(key, System.currentTimeMillis());
                    break;
                } else {
                    Logger.error(TAG, "repeat:0");
                }
            }
        }

        Logger.debug(TAG, "put into mapping table : random array = " + ByteUtils.intArrayToString(randomCodeArray));
        return randomCodeArray;
    }

    /**
     * Writes two lowercase hex digits per value from 0 to 255, so 16 values give 32 characters;
     * [10, 255] gives "0aff".
     */
    public static String toHexString(int[] randomCodeArray) {
        if (randomCodeArray == null) return "";

        StringBuilder builder = new StringBuilder();
        for (int i : randomCodeArray) {
            if (i < 16) {
                builder.append("0" + Integer.toHexString(i));
            } else {
                builder.append(Integer.toHexString(i));
            }
        }
        return builder.toString();
    }

    /**
     * 16 random ASCII characters from the source set (digits and letters).
     */
    public static byte[] generateRandomString() {
        byte[] bytes = new byte[16];

        SecureRandom random = new SecureRandom();

        // The source has 62 characters; nextInt(size) picks 0 to 61, and each byte holds that
        // character's ASCII code.
        String source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int size = source.length();
        for (int i = 0; i < 16; i++) {
            int index = random.nextInt(size);
            char ch = source.charAt(index);
            bytes[i] = (byte) ch;
        }

        return bytes;
    }

    /**
     * Maps a signed byte to 0 to 255: -128 becomes 128 and -1 becomes 255.
     */
    private static int toUnsigned(byte n) {
        int ret = n;
        if (ret < 0) {
            ret += 256;
        }
        return ret;
    }

}
