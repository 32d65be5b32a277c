/*
 * Serializable pair of a device type code and its display name; toString prints both quoted in a
 * DeviceTypeName{...} form.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public final class DeviceTypeName implements Serializable {
    public String deviceType;
    public String deviceTypeName;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceTypeName{");
        builder.append("deviceType='").append(deviceType).append('\'');
        builder.append(", deviceTypeName='").append(deviceTypeName).append('\'');
        builder.append('}');
        return builder.toString();

    }

}
