/*
 * Stores user profiles in the SQLite "user" table keyed by user ID, through the shared
 * DatabaseManager helper. Each write runs in its own transaction and reports success as a boolean,
 * rolling back when nothing was written or an exception was caught; the single read maps a cursor
 * row back onto a User. Column user_signature holds user.userName and user_pic_url holds
 * user.userExtra, in both directions.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserTable extends DbTable<User> {

    @Override
    protected final String getTableName() {
        return "user";
    }

    @Override
    protected final String getCreateSql() {
        return String.format("CREATE TABLE '%s'(%s)",
                "user",
                "'user_id' TEXT PRIMARY KEY NOT NULL,'user_nick_name' TEXT,'user_signature' TEXT,'user_sex' TEXT,'user_age' TEXT,'user_address' TEXT,'user_telephone' TEXT,'user_email' TEXT,'user_mobile' TEXT,'user_pic_url' TEXT");
    }

    /**
     * CONFLICT_REPLACE makes this an upsert: an existing row with the same user_id is deleted and
     * replaced by the new values, so inserting the same user twice still returns true.
     */
    public static boolean insertUser(User user) {
        boolean result = false;
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase db = mgr.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", user.userId);
            cv.put("user_nick_name", user.nickName);
            cv.put("user_signature", user.userName);
            cv.put("user_sex", user.sex);
            cv.put("user_age", user.age);
            cv.put("user_address", user.address);
            cv.put("user_telephone", user.telephone);
            cv.put("user_email", user.email);
            cv.put("user_mobile", user.mobile);
            cv.put("user_pic_url", user.userExtra);
            long rowId = db.insertWithOnConflict("user", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId <= 0) {
                return result;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes every column, the key included, to the row whose user_id matches; zero matched rows,
     * as for an unknown user, returns false and rolls back.
     */
    public static boolean updateUser(User user) {
        boolean result = false;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", user.userId);
            cv.put("user_nick_name", user.nickName);
            cv.put("user_signature", user.userName);
            cv.put("user_sex", user.sex);
            cv.put("user_age", user.age);
            cv.put("user_address", user.address);
            cv.put("user_telephone", user.telephone);
            cv.put("user_email", user.email);
            cv.put("user_mobile", user.mobile);
            cv.put("user_pic_url", user.userExtra);
            int rows = db.update("user", cv, "user_id = ?", new String[]{user.userId});
            if (rows <= 0) {
                return result;
            }
            result = true;
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the row for one ID through a readable handle; an absent row or any exception returns
     * null, and the finally block closes the cursor on every path.
     */
    public static User queryUser(String userId) {
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase db = mgr.helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectByUserIdSql, new String[]{userId});
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            // SELECT * returns columns in create-statement order, so indexes 0 to 9 line up with
            // user_id through user_pic_url; adding or reordering columns means updating these
            // indexes.
            user.userId = cursor.getString(0);
            user.nickName = cursor.getString(1);
            user.userName = cursor.getString(2);
            user.sex = cursor.getString(3);
            user.age = cursor.getString(4);
            user.address = cursor.getString(5);
            user.telephone = cursor.getString(6);
            user.email = cursor.getString(7);
            user.mobile = cursor.getString(8);
            user.userExtra = cursor.getString(9);
            return user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String selectByUserIdSql = String.format("SELECT * FROM '%s' WHERE user_id=?", "user");
    private static final String selectAllSql = String.format("SELECT * FROM '%s'", "user");
}
