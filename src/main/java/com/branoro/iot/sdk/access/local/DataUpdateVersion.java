/*
 * Holds one update version record as public fields and carries it between Android components as a
 * Parcelable. Identity rests only on versionCode and versionName, which equals and hashCode both
 * use. writeToParcel packs the other fields in a fixed order, and the CREATOR instance must read
 * them back in that same order. toString lists the declared fields by reflection, and clone builds
 * a new instance field by field.
 */
package com.branoro.iot.sdk.access.local;

import android.os.Parcel;
import android.os.Parcelable;

import com.branoro.iot.sdk.DataUpdateVersionCreator;

import java.lang.reflect.Field;

public class DataUpdateVersion implements Parcelable {


    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String checksum;
    /**
     * A new instance starts enabled and not silent until these are set.
     */
    public boolean silent = false;
    public boolean enabled = true;
    public int updateType;
    public int fileSize;
    /**
     * clone copies valid, but writeToParcel does not write it.
     */
    public boolean valid;
    public int updateTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataUpdateVersion that = (DataUpdateVersion) o;

        // Two records with versionCode 3 and versionName "1.0" are equal even when their
        // downloadUrl or checksum differ, and a null versionName equals only another null.
        if (versionCode != that.versionCode) {
            return false;
        }

        return versionName != null ? versionName.equals(that.versionName) : that.versionName == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal records hash alike; versionCode 5 with a
        // null versionName gives 31 * 5 + 0 = 155.
        int result = versionCode;
        result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.checksum);
        // fileSize and updateTime are ints widened to long here, so the reader must take longs at
        // these two slots to stay aligned with the fields that follow.
        dest.writeLong(this.fileSize);
        dest.writeLong(this.updateTime);
        // boolean flags are written inverted: 0 means true
        dest.writeInt(this.silent ? 0 : 1);
        dest.writeInt(this.enabled ? 0 : 1);
        dest.writeInt(this.updateType);
    }

    public static final Creator<DataUpdateVersion> CREATOR = new DataUpdateVersionCreator();

    @Override
    public String toString() {
        return toFieldString(this);
    }

    private static String toFieldString(Object target) {
        if (target == null) {
            return null;
        } else {
            try {
                // getDeclaredFields also returns static fields such as CREATOR, and its order is
                // not fixed, so the output reads like [versionCode: 3, versionName: 1.0, ...] in
                // no set order.
                Field[] fields = target.getClass().getDeclaredFields();
                StringBuffer buffer = new StringBuffer("[");

                for (int i = 0; i < fields.length && fields.length > 0; ++i) {
                    fields[i].setAccessible(true);
                    if (i == fields.length - 1) {
                        buffer.append(fields[i].getName() + ": " + fields[i].get(target));
                    } else {
                        buffer.append(fields[i].getName() + ": " + fields[i].get(target) + ", ");
                    }
                }

                buffer.append("]");
                return buffer.toString();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // After any reflection failure the stack trace is printed and null is returned instead
            // of a partial string.
            return null;
        }
    }

    @Override
    public Object clone() {
        DataUpdateVersion newInstance = new DataUpdateVersion();
        // String fields are copied as references to the same immutable objects.
        newInstance.checksum = this.checksum;
        newInstance.fileSize = this.fileSize;
        newInstance.updateTime = this.updateTime;
        newInstance.downloadUrl = this.downloadUrl;
        newInstance.versionName = this.versionName;
        newInstance.versionCode = this.versionCode;
        newInstance.silent = this.silent;
        newInstance.enabled = this.enabled;
        newInstance.updateType = this.updateType;
        newInstance.valid = this.valid;
        return newInstance;
    }
}
