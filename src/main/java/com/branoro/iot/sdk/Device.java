/*
 * Serializable record of one device's identity, type, protocol version and LAN/WAN online state;
 * toString lists every field except deviceCode.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public final class Device implements Serializable {
  public String description;
  public String deviceSn;
  public String deviceId;
  public String deviceName;
  public String deviceSsid;
  public String deviceType;
  public String deviceSubtype;
  public String protocolVersion;
  public boolean lanOnline;
  public boolean wanOnline;

  public String deviceCode = "0000";

  public final void setDeviceType(String deviceType) {
    // A two-character type such as "A1" is stored as "0xA1"; null or any other length is stored
    // unchanged, so passing "0xA1" keeps "0xA1".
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
    builder.append("description='").append(description)
            .append('\'');
    builder.append(", deviceSn='").append(deviceSn).append('\'');
    builder.append(", deviceId='").append(deviceId).append('\'');
    builder.append(", deviceName='").append(deviceName).append('\'');
    builder.append(", deviceSsid='").append(deviceSsid).append('\'');
    // Type, subtype and protocol version are appended without quotes, unlike the string fields
    // above.
    builder.append(", deviceType=").append(deviceType);
    builder.append(", deviceSubtype=").append(deviceSubtype);
    builder.append(", deviceProtocolVersion=").append(protocolVersion);
    builder.append(", lanOnline=").append(lanOnline);
    builder.append(", wanOnline=").append(wanOnline);
    builder.append('}');
    return builder.toString();


  }
}
