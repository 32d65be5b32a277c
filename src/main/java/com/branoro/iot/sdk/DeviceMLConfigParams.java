/*
 * Configuration input holding the device hotspot and router Wi-Fi details, a secret key and a
 * device name. It also carries a package-private random code, kept as values and as a hex string,
 * and a family ID.
 */
package com.branoro.iot.sdk;

import java.util.Arrays;

public final class DeviceMLConfigParams extends ConfigData {
    public String deviceSSID;        //设备热点SSID

    public String routerSSID;        //智能家居设备需要连接的SSIS

    public String routerPassword;

    public String routerBSSID;       //设备需要连接的热点BSSID

    public String routerSecurityParams; //智能家居设备需要连接的热点安全类别

    /**
     * Set through setRandomCodeArray so that randomCodeStr stays in step; writing this field
     * directly leaves the string stale.
     */
    int[] randomCodeArray;

    /**
     * Hex form of randomCodeArray with two lowercase digits per value, so [1, 200] becomes "01c8".
     * It stays "" until setRandomCodeArray runs, and a null array also yields "".
     */
    String randomCodeStr = "";

    String familyID;

    private String tsn;

    public String secretKey;

    public String deviceName;

    public void setRandomCodeArray(int[] randomCodeArr) {
        this.randomCodeArray = randomCodeArr;
        randomCodeStr = RandomCodeGenerator.getInstance().toHexString(this.randomCodeArray);
    }

    @Override
    public String toString() {
        // Prints all eleven fields under m-prefixed labels, with the int array rendered through
        // Arrays.toString.
        return "DeviceMLConfigParams{" +
                "mDeviceSSID='" + deviceSSID + '\'' +
                ", mRouterSSID='" + routerSSID + '\'' +
                ", mRouterPassword='" + routerPassword + '\'' +
                ", mRouterBSSID='" + routerBSSID + '\'' +
                ", mRouterSecurityParams='" + routerSecurityParams + '\'' +
                ", mRandomCodeArray=" + Arrays.toString(randomCodeArray) +
                ", mRandomCodeStr='" + randomCodeStr + '\'' +
                ", mFamilyID='" + familyID + '\'' +
                ", mTsn='" + tsn + '\'' +
                ", mSecretKey='" + secretKey + '\'' +
                ", mDeviceName='" + deviceName + '\'' +
                '}';
    }
}
