/*
 * Fixed switches held as boxed Boolean constants. Logging, mock, test, OTA and sandbox are off;
 * cloud, LAN, encryption and SSL are on.
 */
package com.branoro.iot.sdk;

/**
 * 功能：功能旗标和开关类，需要打开的功能设置为true，关闭为false即可
 */
public final class FeatureFlags {

    public static final Boolean logEnabled = false;
    public static final Boolean mockEnabled = false;
    public static final Boolean cloudEnabled = true;
    public static final Boolean testEnabled = false;
    public static final Boolean otaEnabled = false;
    public static final Boolean lanEnabled = true;
    public static final Boolean encryptEnabled = true;
    public static final Boolean sslEnabled = true;
    public static final Boolean sandboxEnabled = false;

}
