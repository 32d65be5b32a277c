package com.branoro.iot.sdk;

import java.util.List;

/**
 * Result of iot/secure/getToken: the LAN token and key of a device.
 */
@SuppressWarnings("unused")
public class TokenListResponse {
    /**
     * The lower-case name matches the reply key, so renaming it leaves it unfilled.
     */
    public List<TokenEntry> tokenlist;

    @SuppressWarnings("unused")
    public final class TokenEntry {
        public String udpId;
        public String token;
        public String key;
    }
}
