/*
 * Package-private router and device SSIDs, router password and family ID, with no behavior of its
 * own.
 */
package com.branoro.iot.sdk;

public final class WifiConfigParams extends ConfigData {
    String deviceSSID;        //设备热点SSID

    String routerSSID;        //智能家居设备需要连接的SSIS

    String routerPassword;    //智能家居设备需要连接的热点密码

    String familyID;
}
