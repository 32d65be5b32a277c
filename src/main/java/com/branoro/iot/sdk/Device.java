package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * Plain device record; deviceCode defaults to "0000" until set.
 */
public final class Device implements Serializable {
  public String deviceDescription;
  public String deviceSN;
  public String deviceID;
  public String deviceName;
  public String deviceSSID;
  public String deviceType;
  public String deviceSubtype;
  public String protocolVersion;
  public boolean isLanOnline;
  public boolean isWanOnline;

  public String deviceCode = "0000";

  /**
   * A two-character type gets a "0x" prefix, e.g. "AC" becomes "0xAC"; null and any other length
   * are kept unchanged.
   */
  public final void setDeviceType(String deviceType) {
    if (deviceType != null && deviceType.length() == 2) {
      this.deviceType = "0x" + deviceType;
    } else {
      this.deviceType = deviceType;
    }
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Device{");
    builder.append("deviceDescription='").append(deviceDescription)
            .append('\'');
    builder.append(", deviceSN='").append(deviceSN).append('\'');
    builder.append(", deviceID='").append(deviceID).append('\'');
    builder.append(", deviceName='").append(deviceName).append('\'');
    builder.append(", deviceSSID='").append(deviceSSID).append('\'');
    builder.append(", deviceType=").append(deviceType);
    builder.append(", deviceSubtype=").append(deviceSubtype);
    builder.append(", deviceProtocolVersion=").append(protocolVersion);
    builder.append(", isLanOnline=").append(isLanOnline);
    builder.append(", isWanOnline=").append(isWanOnline);
    builder.append('}');
    return builder.toString();


  }
}
