/*
 * Pairs a device id and name, fixed at construction, with a public ContentValues that starts empty
 * and is filled by callers.
 */
package com.branoro.iot.sdk.business;

import android.content.ContentValues;

import java.io.Serializable;

public final class MSmartDeviceState implements Serializable {

    private final String deviceId;
    private final String deviceName;
    public final ContentValues values;

    public MSmartDeviceState(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        values = new ContentValues();
    }
}
