package com.branoro.iot.sdk;

/**
 * Security classes of a Wi-Fi network as returned by WifiController.getSecurityType(capabilities);
 * 0 means unknown.
 */
public final class WifiSecurity {

    /**
     * Values start at 1, which leaves 0 free as the unknown result of getSecurityType.
     */
    public static final class Type {
        /** Open network, no password. */
        public static final int TYPE_A = 1;
        /** WPA/WPA2 personal (PSK). */
        public static final int TYPE_B = 2;
        /** WEP. */
        public static final int TYPE_C = 3;
        /** Enterprise (EAP), not supported for joining. */
        public static final int TYPE_D = 4;

        private Type() {
        }
    }

    private WifiSecurity() {
    }
}
