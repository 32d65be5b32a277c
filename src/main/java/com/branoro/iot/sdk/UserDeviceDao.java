/*
 * Stores UserDevice rows in the SQLite table user_device through the helper that DatabaseManager
 * holds. Each write runs in its own transaction, which is marked successful only when a row was
 * inserted or matched and is rolled back otherwise. Reads map columns by position, in the order
 * getCreateSql declares them. Exceptions inside the try blocks are printed and turned into false,
 * an empty or partial list, or null.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserDeviceDao extends DbTable<UserDevice> {
  private static final String selectAllSql = String.format("SELECT * FROM '%s'", "user_device");
  private static final String selectByUserSql = String.format("SELECT * FROM '%s' WHERE user_id = ?", "user_device");
  /**
   * Finds at most one row, since the schema makes each (user_id, device_sn) pair unique.
   */
  private static final String selectByDeviceSql = String.format("SELECT * FROM '%s' WHERE device_sn = ? AND user_id = ?", "user_device");

  public static boolean insertDevice(UserDevice userDevice){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
    db.beginTransaction();
    try{
      ContentValues values = new ContentValues();
      values.put("user_id", userDevice.userId);
      values.put("device_sn", userDevice.deviceSn);
      values.put("role_id", userDevice.roleId);
      values.put("device_name", userDevice.deviceName);
      // Stored as the text "true" or "false", which the queries read back with
      // Boolean.parseBoolean.
      values.put("is_bind", userDevice.bound ? "true" : "false");
      // SQLiteDatabase.insert returns -1 on failure, including when an existing (user_id,
      // device_sn) pair violates the UNIQUE constraint.
      long newRowId = db.insert("user_device", null, values);
      if(newRowId > 0) {
        db.setTransactionSuccessful();
      }else {
        // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls the
        // transaction back.
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      db.endTransaction();
    }

    return true;
  }

  public static boolean updateDevice(UserDevice userDevice){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
    db.beginTransaction();
    try{
      ContentValues values = new ContentValues();
      values.put("user_id", userDevice.userId);
      values.put("device_sn", userDevice.deviceSn);
      values.put("role_id", userDevice.roleId);
      values.put("device_name", userDevice.deviceName);
      values.put("is_bind", userDevice.bound ? "true" : "false");
      // User id and serial pick the row and the other fields overwrite it; when no row matches,
      // the method returns false.
      int rows = db.update("user_device", values,
              "user_id = ? AND device_sn = ?", new String[]{userDevice.userId, userDevice.deviceSn});
      if (rows > 0) {
        db.setTransactionSuccessful();
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      db.endTransaction();
    }

    return true;
  }

  public static boolean deleteDevice(UserDevice userDevice){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
    db.beginTransaction();
    try{
      // Only userId and deviceSn are read from the argument.
      int rows = db.delete("user_device", "user_id = ? AND device_sn = ?",
              new String[]{userDevice.userId, userDevice.deviceSn});
      if (rows > 0) {
        db.setTransactionSuccessful();
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      db.endTransaction();
    }

    return true;
  }

  public static List<UserDevice> queryAllDevices(){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();

    List<UserDevice> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      // SELECT * returns columns in table order, user_id, device_sn, role_id, device_name,
      // is_bind, and the getString indexes below rely on that order.
      cursor = db.rawQuery(selectAllSql, null);
      while (cursor.moveToNext()) {
        UserDevice device = new UserDevice();
        device.userId = cursor.getString(0);
        device.deviceSn = cursor.getString(1);
        device.roleId = cursor.getString(2);
        device.deviceName = cursor.getString(3);
        // Any text other than "true" in any letter case, null included, reads as false.
        device.bound = Boolean.parseBoolean(cursor.getString(4));
        list.add(device);
      }
    } catch (Exception e) {
      // An exception ends the loop, and the rows read so far are still returned.
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return list;
  }

  public static List<UserDevice> queryDevicesByUser(String userId){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
    List<UserDevice> list = new ArrayList<>();
    Cursor cursor = null;
    try {
      // No ORDER BY is used, so rows come back in whatever order SQLite returns them.
      cursor = db.rawQuery(selectByUserSql, new String[]{userId});
      while (cursor.moveToNext()) {
        UserDevice device = new UserDevice();
        device.userId = cursor.getString(0);
        device.deviceSn = cursor.getString(1);
        device.roleId = cursor.getString(2);
        device.deviceName = cursor.getString(3);
        device.bound = Boolean.parseBoolean(cursor.getString(4));
        list.add(device);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return list;
  }

  public static UserDevice queryDeviceByKey(String deviceSn, String userId){
    SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
    Cursor cursor = null;
    UserDevice device = null;
    try {
      cursor = db.rawQuery(selectByDeviceSql, new String[]{deviceSn, userId});
      // Reads only the first row; the method returns null when none matches or the query fails.
      if (cursor.moveToNext()) {
        device = new UserDevice();
        device.userId = cursor.getString(0);
        device.deviceSn = cursor.getString(1);
        device.roleId = cursor.getString(2);
        device.deviceName = cursor.getString(3);
        device.bound = Boolean.parseBoolean(cursor.getString(4));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return device;
  }
  @Override
  protected final String getCreateSql() {
    // Each (user_id, device_sn) pair can appear only once; role_id and is_bind are required, while
    // device_name may be null.
    return String.format("CREATE TABLE '%s'("
                    + "'user_id' TEXT NOT NULL,"
                    + "'device_sn' TEXT NOT NULL,"
                    + "'role_id' TEXT NOT NULL,"
                    + "'device_name' TEXT,"
                    + "'is_bind' BOOLEAN NOT NULL,"
                    + "UNIQUE ('user_id','device_sn')"
                    + ")",
            "user_device");
  }

  @Override
  protected final String getTableName() {
    // The SQL strings above use the same literal directly rather than calling this method, so the
    // two must be kept equal.
    return "user_device";
  }
}
