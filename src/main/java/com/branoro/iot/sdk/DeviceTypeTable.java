/*
 * Keeps a mapping from device type to its display name in one SQLite table. insertDeviceType
 * writes or replaces a row inside a transaction. findByType looks up one row ignoring letter case,
 * and findAll returns every row. Like the other tables, each method needs the manager's helper set
 * by init.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：设备类型名称表
 */
public class DeviceTypeTable extends DbTable<DeviceTypeName> {

    private static final String TABLE = "device_type_name";

    private static final String
            F_DEVICE_TYPE = "device_type",
            F_DEVICE_TYPE_NAME = "device_type_name";


    @Override
    protected final String getTableName() {
        return TABLE;
    }

    @Override
    protected final String getCreateSql() {
        // Each device type is stored only once; a second insert of the same type replaces it.
        return String.format("CREATE TABLE '%s'(%s)", TABLE,
                "'" + F_DEVICE_TYPE + "' TEXT PRIMARY KEY NOT NULL,"
                        + "'" + F_DEVICE_TYPE_NAME + "' TEXT NOT NULL"
        );
    }

    // 查询操作
    private static final String QUERY_BY_TYPE = String.format("SELECT * FROM '%s' WHERE " + F_DEVICE_TYPE + " = ? COLLATE NOCASE", TABLE);
    private static final String QUERY_ALL = String.format("SELECT * FROM '%s'", TABLE);

    /**
     * Returns false when the returned row id is not positive or the write throws. The transaction
     * rolls back in both cases.
     */
    public static boolean insertDeviceType(DeviceTypeName deviceTypeName) {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();

        dbObj.beginTransaction();

        try {
            // 写入设备类型信息
            ContentValues deviceValue = new ContentValues();
            deviceValue.put(F_DEVICE_TYPE, deviceTypeName.deviceType);
            deviceValue.put(F_DEVICE_TYPE_NAME, deviceTypeName.deviceTypeName);
            // A type that is already present is replaced, so each login refreshes the names.
            if (dbObj.insertWithOnConflict(TABLE, null, deviceValue, SQLiteDatabase.CONFLICT_REPLACE) <= 0) {
                // 如果写入失败,就返回false
                return false;
            }
            dbObj.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            dbObj.endTransaction();
        }
        return true;
    }

    /**
     * The query compares without case, so a stored type "ABC" is found by "abc". The primary key
     * itself compares with case, so rows differing only in case can coexist, and the first one
     * read is returned. Returns null when nothing matches or the query throws.
     */
    public static DeviceTypeName findByType(String deviceType) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        DeviceTypeName deviceTypeName = null;
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_BY_TYPE, new String[] { deviceType });
            while (c.moveToNext()) {
                deviceTypeName = new DeviceTypeName();
                // Columns are read by position: 0 is the type and 1 the name, matching the CREATE
                // order.
                deviceTypeName.deviceType = c.getString(0);
                deviceTypeName.deviceTypeName = c.getString(1);
                return deviceTypeName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Never returns null. It gives an empty list when the table has no rows, and if the query
     * throws, rows already read stay in the list.
     */
    public static List<DeviceTypeName> findAll() {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        List<DeviceTypeName> typeNames = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_ALL, null);
            while (c.moveToNext()) {
                DeviceTypeName deviceTypeName = new DeviceTypeName();
                deviceTypeName.deviceType = c.getString(0);
                deviceTypeName.deviceTypeName = c.getString(1);
                typeNames.add(deviceTypeName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return typeNames;
    }
}
