package com.branoro.iot.sdk;

/**
 * Account request settings used by UserApi: the needActive flag sent at registration and the key that
 * encrypts the password-change fields.
 */
public final class UserApiConfig {

    /** Sent as "needActive" when registering; false unless the app asks for account activation. */
    public static volatile boolean needActive;
    /** Key of the password-change fields; the session data key, taken over by {@link #reset()}. */
    public static volatile String encryptKey;

    /**
     * There are no instances; every setting is static.
     */
    private UserApiConfig() {
    }

    /**
     * Called after each login: resets the per-session key to the data key of the new session.
     */
    public static void reset() {
        // Reads the data key at call time, so a call made before login stores whatever AppConfig
        // holds then.
        encryptKey = AppConfig.getInstance().dataKey;
    }
}
