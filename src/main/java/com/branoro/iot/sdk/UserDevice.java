/*
 * Serializable link between a user and a device: the user's id, the device serial, a role id, the
 * device name and whether the device is bound. UserDeviceDao stores each one as a row of
 * user_device.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public final class UserDevice implements Serializable{
  public String userId;
  public String deviceSn;
  public String roleId;
  public String deviceName;
  public boolean bound;

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("UserDevice{");
    builder.append("deviceName='").append(deviceName).append('\'');
    builder.append(", userID='").append(userId).append('\'');
    builder.append(", deviceSN='").append(deviceSn).append('\'');
    builder.append(", roleID='").append(roleId).append('\'');
    // Printed under the key isBind, matching the is_bind column name.
    builder.append(", isBind=").append(bound);
    builder.append('}');
    return builder.toString();
  }
}
