/*
 * Holds the parameters of one device network-configuration run: device and router SSIDs, passwords
 * and security settings, a random code, family id, tsn, secret key and device name. toString
 * prints every one of them.
 */
package com.branoro.iot.sdk;

import java.util.Arrays;

/**
 * 配网参数
 */
public final class DeviceApConfigParams extends ConfigData {

  public String deviceSsid;
  String devicePassword = "12345678";
  public String deviceSecurityParams;
  public String routerSsid;
  String routerBssid;
  public String routerPassword;
  public String routerSecurityParams;
  byte[] randomCodeArray;
  String randomCodeStr = "";
  String familyId;
  String tsn;

  public String secretKey;
  public String deviceName;

  /**
   * Stores the array and derives randomCodeStr by joining ByteUtils.toHex of each byte in order
   * with no separator; an empty array gives an empty string, and null keeps the previous
   * randomCodeStr.
   */
  public final void setRandomCodeArray(byte[] randomCodeArray) {
    this.randomCodeArray = randomCodeArray;

    if (this.randomCodeArray != null) {
      StringBuilder result = new StringBuilder();
      for (byte b : this.randomCodeArray) {
        result.append(ByteUtils.toHex(b));
      }
      randomCodeStr = result.toString();
    }
  }

  @Override
  public final String toString() {
    return "DeviceApConfigParams{" +
        "mDeviceSSID='" + deviceSsid + '\'' +
        ", mDevicePassword='" + devicePassword + '\'' +
        ", mDeviceSecurityParams='" + deviceSecurityParams + '\'' +
        ", mRouterSSID='" + routerSsid + '\'' +
        ", mRouterBSSID='" + routerBssid + '\'' +
        ", mRouterPassword='" + routerPassword + '\'' +
        ", mRouterSecurityParams='" + routerSecurityParams + '\'' +
        ", mRandomCodeArray=" + Arrays.toString(randomCodeArray) +
        ", mRandomCodeStr='" + randomCodeStr + '\'' +
        ", mFamilyID='" + familyId + '\'' +
        ", mTsn='" + tsn + '\'' +
        ", mSecretKey='" + secretKey + '\'' +
        ", mDeviceName='" + deviceName + '\'' +
        '}';
  }

}
