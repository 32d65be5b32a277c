/*
 * Parcelable.Creator that rebuilds a DataUpdateVersion by reading, in a fixed order, the version
 * code, name, download URL, checksum, size, update time, two flags and update type. The writing
 * side must write the fields in exactly this order and with the same types.
 */
package com.branoro.iot.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.branoro.iot.sdk.access.local.DataUpdateVersion;

public final class DataUpdateVersionCreator implements Parcelable.Creator{
    @Override
    public final Object[] newArray(int size) {
        return new DataUpdateVersion[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        DataUpdateVersion update = new DataUpdateVersion();
        update.versionCode = in.readInt();
        update.versionName = in.readString();
        update.downloadUrl = in.readString();
        update.checksum = in.readString();
        update.fileSize = in.readInt();
        update.updateTime = in.readInt();
        update.silent = in.readInt() == 0;
        update.enabled = in.readInt() == 0;
        update.updateType = in.readInt();
        return update;
    }
}
