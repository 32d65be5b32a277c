package com.branoro.iot.sdk;

import android.content.Context;

/**
 * Process-wide SDK settings and session state. Written by MSmartSDK.initSDKWithAppID and by login/logout,
 * read by the request builders, the managers and the LAN code. All members are plain public fields.
 * Session fields are volatile: they are written on worker threads and read on the main thread.
 */
public final class AppConfig {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    /** Application context. */
    public Context context;
    /** IoT platform application id (request param appId). */
    public String appId;
    /** IoT platform application key: signs requests and decrypts serial numbers. */
    public String appKey;
    /** IoT platform application source (request param src). */
    public String source;
    /** Client type sent at login (request param clientType). */
    public String channelId;
    /** Scheme and host of the cloud API, for example "https://host". */
    public String baseUrl;
    /** First path segment of every API action, for example "v1". */
    public String apiPrefix;
    /** Requests go through the encrypted transport. */
    public boolean encrypted;
    /** Key used to encode the access token at login. */
    public String secretKey;
    /** Key used to encrypt serial numbers sent to the cloud (bind, AP lookup). */
    public String publicKey;
    /** Suffix of the key that decrypts pushed device state reports (user id + salt). */
    public String salt;
    /** Raw device status reports are decoded through ComponentInitializer.requestDeviceStatus. */
    public boolean deviceStatusEnabled;
    /**
     * Destination of LAN discovery datagrams. Null or empty means the Wi-Fi directed broadcast address
     * computed from DHCP; tests set it to "127.0.0.1".
     */
    public volatile String broadcastAddress;

    /**
     * Session state that is set at login and cleared at logout; the fields are volatile because
     * worker threads write them.
     */
    public volatile boolean loggedIn;
    public volatile String userId;
    public volatile String sessionId;
    /** Data key derived at login; encrypts and decrypts WAN transparent commands. */
    public volatile String dataKey;

    // Written by initSDKWithAppID and not read by the SDK.
    public boolean lanVerifyEnabled;
    public Object lanDefaultKey;
    public Object lanLocalKey;
    public Object mSmartKeyDefines;
    public Boolean enableOTA;
    public Boolean envSandbox;
    public Boolean envTest;

    /**
     * Private, so INSTANCE is the only AppConfig there is.
     */
    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }
}
