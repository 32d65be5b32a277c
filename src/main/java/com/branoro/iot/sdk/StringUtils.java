package com.branoro.iot.sdk;

import android.os.Looper;
import android.text.TextUtils;

/**
 * 字符串工具类
 *
 */
public final class StringUtils {
    /**
     * 构造设备ID
     */
    public static String buildDeviceId(final String deviceSn, final String msApplianceType) {
        // An empty deviceSn gives twelve zeros. Otherwise the id is the hex of deviceSn.hashCode(),
        // then the type, then "FF". The type comes from deviceSn chars 4-5 when msApplianceType is
        // empty, with "0x" removed.
        StringBuilder builder = new StringBuilder("");
        if (TextUtils.isEmpty(deviceSn)) {
            builder.append("000000000000");
        } else {
            String suffix;
            if (TextUtils.isEmpty(msApplianceType)) {
                suffix = deviceSn.substring(4, 6);
            } else {
                suffix = msApplianceType;
            }
            String snHash = ByteUtils.toHexString(ByteUtils.intToBytes(deviceSn.hashCode()));
            String applianceType = suffix.replace("0x", "");
            builder.append(snHash);
            builder.append(applianceType);
            builder.append("FF");
        }
        return builder.toString();
    }

    /**
     * With a serial number, the id is the prefix (or serial chars 4-5) plus the four chars ending
     * four before the end. Without one, it is ssid chars 6-7 (or the prefix) plus the last four
     * chars.
     */
    public static String buildPrefixedId(String prefix, String deviceSn, String ssid) {
        if (!TextUtils.isEmpty(deviceSn)) {
            String type = deviceSn.substring(4, 6);
            return String.format("%s%s", TextUtils.isEmpty(prefix) ? type : prefix, deviceSn.substring(deviceSn.length() - 8, deviceSn.length() - 4));
        } else {
            String type = ssid.substring(6, 8);
            return String.format("%s%s", TextUtils.isEmpty(prefix) ? type : prefix, ssid.substring(ssid.length() - 4, ssid.length()));
        }
    }

    /**
     * An ssid starting with "midea" uses chars 6-7. Otherwise it needs "_XX_" followed by four
     * chars at the end; for example, "net_ac_1234" gives "0xac". Returns null when neither pattern
     * matches.
     */
    public static String parseSsidSuffix(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("SSID is null");
        }
        if (ssid.startsWith("midea")) {
            return "0x" + ssid.substring(6, 8);
        } else if (ssid.length() >= 8
                && "_".equals("" + ssid.charAt(ssid.length() - 8))
                && "_".equals("" + ssid.charAt(ssid.length() - 5))) {
            return "0x" + ssid.substring(ssid.length() - 7, ssid.length() - 5);
        }
        return null;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Removes one pair of surrounding double quotes; for example, "\"home\"" becomes "home".
     */
    public static String stripQuotes(String value) {
        if (!TextUtils.isEmpty(value) && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
