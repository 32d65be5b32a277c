/*
 * Stores devices in one SQLite table keyed by serial number, with the device id also unique.
 * Writes build ContentValues inside a transaction and return true only when a row was inserted,
 * changed or deleted. Reads run raw SELECT * queries and map cursor columns back by position.
 * Every method reads the manager's helper before its try block, so init must run first or the call
 * throws. The two online flags are written as the strings "true" and "false" and parsed back from
 * that text.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 功能：设备的数据库操作
 */
public class DeviceTable extends DbTable<Device> {

    // 表格名称
    private static final String TABLE = "device";

    // 字段属性
    private static final String F_DEVICE_SN = "device_sn";
    private static final String F_DEVICE_ID = "device_id";
    private static final String F_DEVICE_NAME = "device_name";
    private static final String F_DEVICE_SSID = "device_ssid";
    private static final String F_DEVICE_TYPE = "device_type";
    private static final String F_DEVICE_SUBTYPE = "device_subtype";
    private static final String F_PROTOCOL_VERSION = "device_protocol_version";
    private static final String F_LAN_ONLINE = "is_lan_online";
    private static final String F_WAN_ONLINE = "is_wan_online";
    private static final String F_DEVICE_DESCRIPTION = "device_description";


    // 创造数据表的SQL语句
    @Override
    protected final String getCreateSql() {
        // This column order fixes the cursor indexes 0-9 used by findBySn and findById. Adding or
        // moving a column means changing both readers.
        return String.format("CREATE TABLE '%s'(%s)", TABLE,
                "'" + F_DEVICE_SN + "' TEXT PRIMARY KEY NOT NULL," +
                        "'" + F_DEVICE_ID + "' TEXT NOT NULL UNIQUE," +
                        "'" + F_DEVICE_NAME + "' TEXT NOT NULL," +
                        "'" + F_DEVICE_SSID + "' TEXT ," +
                        "'" + F_DEVICE_TYPE + "' TEXT NOT NULL," +
                        "'" + F_DEVICE_SUBTYPE + "' TEXT ," +
                        "'" + F_PROTOCOL_VERSION + "' TEXT ," +
                        "'" + F_LAN_ONLINE + "' BOOLEAN NOT NULL," +
                        "'" + F_WAN_ONLINE + "' BOOLEAN NOT NULL," +
                        "'" + F_DEVICE_DESCRIPTION + "' TEXT"
        );
    }

    // 获取数据表的表名
    @Override
    protected final String getTableName() {
        return TABLE;
    }

    // 查询操作
    private static final String
            QUERY_BY_SN = String.format("SELECT * FROM '%s' WHERE " + F_DEVICE_SN + " = ?", TABLE),
            QUERY_ALL   = String.format("SELECT * FROM '%s'", TABLE),
            QUERY_BY_ID = String.format("SELECT * FROM '%s' WHERE " + F_DEVICE_ID + " = ?", TABLE);


    /**
     * insert returns -1 on failure, for example when the serial number or device id is already
     * present. The method then returns false and the transaction rolls back instead of replacing
     * the row.
     */
    public static boolean insertDevice(Device device) {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();

        dbObj.beginTransaction();
        try {
            // 写入设备信息
            ContentValues deviceValue = new ContentValues();
            deviceValue.put(F_DEVICE_SN, device.deviceSn);
            deviceValue.put(F_DEVICE_ID, device.deviceId);
            deviceValue.put(F_DEVICE_NAME, device.deviceName);
            deviceValue.put(F_DEVICE_SSID, device.deviceSsid);
            deviceValue.put(F_DEVICE_TYPE, device.deviceType);
            deviceValue.put(F_DEVICE_SUBTYPE, device.deviceSubtype);
            deviceValue.put(F_PROTOCOL_VERSION, device.protocolVersion);
            // Stored as text so Boolean.parseBoolean can read them back. Any other stored value
            // would read as false.
            deviceValue.put(F_LAN_ONLINE, device.lanOnline ? "true" : "false");
            deviceValue.put(F_WAN_ONLINE, device.wanOnline ? "true" : "false");
            deviceValue.put(F_DEVICE_DESCRIPTION, device.description);
            if (dbObj.insert(TABLE, null, deviceValue) <= 0) {
                // 如果Device写入失败,就返回false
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
     * Matches the row by serial number and rewrites every column, including the serial number with
     * its same value. Returns false when no row has that serial number or when the write throws,
     * for example on a device id already used by another row.
     */
    public static boolean updateDevice(Device device) {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();

        dbObj.beginTransaction();
        try {
            // 写入设备信息
            ContentValues deviceValue = new ContentValues();
            deviceValue.put(F_DEVICE_SN, device.deviceSn);
            deviceValue.put(F_DEVICE_ID, device.deviceId);
            deviceValue.put(F_DEVICE_NAME, device.deviceName);
            deviceValue.put(F_DEVICE_SSID, device.deviceSsid);
            deviceValue.put(F_DEVICE_TYPE, device.deviceType);
            deviceValue.put(F_DEVICE_SUBTYPE, device.deviceSubtype);
            deviceValue.put(F_PROTOCOL_VERSION, device.protocolVersion);
            deviceValue.put(F_LAN_ONLINE, device.lanOnline ? "true" : "false");
            deviceValue.put(F_WAN_ONLINE, device.wanOnline ? "true" : "false");
            deviceValue.put(F_DEVICE_DESCRIPTION, device.description);

            // 如果Device写入失败,就返回false
            if (dbObj.update(TABLE, deviceValue, F_DEVICE_SN + "=?", new String[] {device.deviceSn}) <= 0) {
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
     * Returns false when the table was already empty, since zero deleted rows counts as failure.
     */
    @Override
    public final boolean deleteAll() {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();

        dbObj.beginTransaction();
        try {
            if (dbObj.delete(TABLE, null, null) <= 0) {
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
     * Returns false when no row has this serial number.
     */
    public static boolean deleteDeviceBySn(String sn) {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();
        dbObj.beginTransaction();
        try {
            if (dbObj.delete(TABLE, F_DEVICE_SN + "=?", new String[] { sn }) <= 0) {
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
     * The serial number is the primary key, so at most one row matches. That row is returned, and
     * null when nothing matches or the query throws.
     */
    public static Device findBySn(String sn) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        Device device = null;
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_BY_SN, new String[]{ sn });
            while (c.moveToNext()) {
                device = new Device();
                device.deviceSn = c.getString(0);
                device.deviceId = c.getString(1);
                device.deviceName = c.getString(2);
                device.deviceSsid = c.getString(3);
                // The device type goes through its setter, unlike the other columns, which are
                // assigned directly.
                device.setDeviceType(c.getString(4));
                device.deviceSubtype = c.getString(5);
                device.protocolVersion = c.getString(6);
                // Reads text written by insertDevice or updateDevice: "true" gives true, anything
                // else false.
                device.lanOnline = Boolean.parseBoolean(c.getString(7));
                device.wanOnline = Boolean.parseBoolean(c.getString(8));
                device.description = c.getString(9);
                // Returning inside the loop stops after the first row.
                return device;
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
     * Same mapping as findBySn, looked up by the unique device id.
     */
    public static Device findById(String deviceId) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        Device device = null;
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_BY_ID, new String[]{ deviceId });
            while (c.moveToNext()) {
                device = new Device();
                device.deviceSn = c.getString(0);
                device.deviceId = c.getString(1);
                device.deviceName = c.getString(2);
                device.deviceSsid = c.getString(3);
                device.setDeviceType(c.getString(4));
                device.deviceSubtype = c.getString(5);
                device.protocolVersion = c.getString(6);
                device.lanOnline = Boolean.parseBoolean(c.getString(7));
                device.wanOnline = Boolean.parseBoolean(c.getString(8));
                device.description = c.getString(9);
                return device;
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
}
