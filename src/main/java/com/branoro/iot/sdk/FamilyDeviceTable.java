/*
 * Defines the "family_device" table linking device serial numbers to families with an activation
 * flag, and clears it through the shared DatabaseManager helper. Because device_sn is UNIQUE on
 * its own, each serial number can appear in only one row, whatever family it names.
 */
package com.branoro.iot.sdk;

import android.database.sqlite.SQLiteDatabase;

public class FamilyDeviceTable extends DbTable<Object> {
    @Override
    protected final String getTableName() {
        return "family_device";
    }

    @Override
    protected final String getCreateSql() {
        return String.format("CREATE TABLE '%s'(%s)",
                "family_device",
                "'family_id' INTEGER NOT NULL,'device_sn' TEXT NOT NULL UNIQUE,'is_activated' BOOLEAN NOT NULL,UNIQUE ('family_id','device_sn')");
    }

    @Override
    public final boolean deleteAll() {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            int rows = db.delete("family_device", null, null);
            if (rows <= 0) {
                return false;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    private static final String selectByFamilyIdSql = String.format("SELECT * FROM '%s' WHERE family_id = ?", "family_device");
    private static final String selectByDeviceSnSql = String.format("SELECT * FROM '%s' WHERE device_sn = ?", "family_device");
    private static final String selectAllSql = String.format("SELECT * FROM '%s'", "family_device");
}
