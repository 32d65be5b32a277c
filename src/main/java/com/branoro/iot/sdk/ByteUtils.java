package com.branoro.iot.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Byte, hex and number conversions of the SDK. Multi-byte integers are little-endian (low byte first), as in
 * the device packets and discovery replies. Hex strings of byte arrays are lowercase; the single-byte
 * {@link #toHex(byte)} is uppercase because device type codes are written "0xAC".
 */
public final class ByteUtils {

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final Random RANDOM = new Random();

    private ByteUtils() {
    }

    /**
     * @return lowercase hex of the bytes, "" for an empty array, null for null
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends negative bytes and the mask keeps only the high nibble: -86
            // (0xAA) gives "aa".
            out[i * 2] = HEX_LOWER[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_LOWER[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * @return the bytes of a hex string (either case), or null when it is null, of odd length or not hex
     */
    public static byte[] hexToBytes(String hex) {
        // Odd length is rejected up front: "abc" gives null, not a partial array.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * @return two uppercase hex digits, for example "AC"
     */
    public static String toHex(byte value) {
        // Masked to 0..255, so 0xAC (-84 as a byte) gives "AC".
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Bytes of a key as received; no transform is applied (a copy is returned, null stays null).
     */
    public static byte[] decode(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }

    /**
     * @param mac "aa:bb:cc:dd:ee:ff" (or with "-" separators)
     * @return the 6 address bytes, or null when the text is not a MAC address
     */
    public static byte[] macToBytes(String mac) {
        if (mac == null) {
            return null;
        }
        // Separators are removed before parsing, so "aabbccddeeff" and mixed ":"/"-" also pass;
        // any other separator fails the hex parse.
        byte[] bytes = hexToBytes(mac.replace(":", "").replace("-", ""));
        return bytes != null && bytes.length == 6 ? bytes : null;
    }

    public static byte[] shortToBytes(short value) {
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    /**
     * Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF)};
    }

    /**
     * @return the little-endian short of the first two bytes
     */
    public static short bytesToShort(byte[] data) {
        // Needs at least two bytes, or it throws ArrayIndexOutOfBoundsException. {0x34, 0x12}
        // gives 0x1234.
        return (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));
    }

    /**
     * @return the little-endian int of up to the first four bytes
     */
    public static int toInt(byte[] data) {
        int value = 0;
        // Fewer than four bytes fill only the low bytes and an empty array gives 0; bytes past the
        // fourth are ignored.
        int count = Math.min(4, data.length);
        for (int i = 0; i < count; i++) {
            value |= (data[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * @return the bytes read as US-ASCII text
     */
    public static String toAscii(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    /**
     * @return a random int from 0 (inclusive) to bound (exclusive)
     */
    public static int randomInt(int bound) {
        // bound must be positive, or Random.nextInt throws IllegalArgumentException.
        return RANDOM.nextInt(bound);
    }

    /**
     * Device ids travel as 6 bytes in the packet header and are shown as the decimal value of those bytes read
     * little-endian. {@link #parseDeviceId(String)} and {@link #deviceIdToBytes(long)} turn the id back.
     *
     * @param hex12 the 12 hex digits of the 6 header bytes
     * @return the decimal device id, or the input unchanged when it is not hex
     */
    public static String formatDeviceId(String hex12) {
        byte[] bytes = hexToBytes(hex12);
        if (bytes == null) {
            return hex12;
        }
        long value = 0;
        // Walks from the last byte down, so the first byte ends lowest: "010000000000" gives "1".
        // Six bytes always fit a positive long; with more than eight bytes the top ones are
        // shifted out.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return Long.toString(value);
    }

    /**
     * @return the numeric value of a decimal device id
     * @throws NumberFormatException when the id is not a decimal number
     */
    public static long parseDeviceId(String deviceId) {
        // Surrounding whitespace is allowed, and Long.parseLong also takes a leading "+" or "-".
        return Long.parseLong(deviceId.trim());
    }

    /**
     * @return the 6 little-endian bytes of a numeric device id
     */
    public static byte[] deviceIdToBytes(long deviceId) {
        byte[] out = new byte[6];
        for (int i = 0; i < out.length; i++) {
            // Only the low 48 bits are kept: 1 gives {1, 0, 0, 0, 0, 0}, which formatDeviceId
            // turns back into "1".
            out[i] = (byte) ((deviceId >> (8 * i)) & 0xFF);
        }
        return out;
    }

    /**
     * @return the signed byte values joined with ",", for example "-86,12,0"; inverse of {@link #decodeBytes(String)}
     */
    public static String encodeBytes(byte[] data) {
        // Null data throws; an empty array gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            // Appends the signed value, so 0xAA is written "-86".
            builder.append(data[i]);
        }
        return builder.toString();
    }

    /**
     * @param text comma-separated byte values, signed (-128..127) or unsigned (0..255)
     * @return the bytes, or null for null text
     * @throws NumberFormatException when a value is not a number
     */
    public static byte[] decodeBytes(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return new byte[0];
        }
        // split drops trailing empty parts, so "1,2," gives two bytes, but an empty part inside,
        // as in "1,,2", fails parseInt.
        String[] parts = trimmed.split(",");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The cast keeps the low 8 bits: "170" and "-86" both give 0xAA, and "300" gives 0x2C.
            out[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /**
     * @return the top-level entries of the object; nested objects and arrays are kept as JSON values
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Values keep their JSON types; a JSON null is stored as JSONObject.NULL, not as
                // null.
                map.put(key, json.get(key));
            } catch (JSONException e) {
                Logger.w("ByteUtils", "jsonToMap skipped " + key + ": " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * @return "k1=v1" + separator + "k2=v2" ... in the map's iteration order
     */
    public static String join(Map<String, ?> map, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // The separator goes only between entries; an empty map gives "".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * @return the values as "[1, 2, 3]", "null" for null
     */
    public static String intArrayToString(int[] values) {
        return Arrays.toString(values);
    }

    /**
     * @return a ^ b over the length of the shorter array, null when either is null
     */
    public static byte[] xor(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return null;
        }
        // The extra bytes of the longer array are dropped: 3 and 5 bytes give 3.
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /**
     * @return true when data starts with all bytes of expected
     */
    public static boolean startsWith(byte[] expected, byte[] data) {
        // An empty expected array matches any non-null data.
        if (expected == null || data == null || data.length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != data[i]) {
                return false;
            }
        }
        return true;
    }
}
