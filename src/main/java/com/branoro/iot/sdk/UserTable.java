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
        String createSql = String.format("CREATE TABLE '%s'(%s)",
                "user",
                "'user_id' TEXT PRIMARY KEY NOT NULL,'user_nick_name' TEXT,'user_signature' TEXT,'user_sex' TEXT,'user_age' TEXT,'user_address' TEXT,'user_telephone' TEXT,'user_email' TEXT,'user_mobile' TEXT,'user_pic_url' TEXT");
        return createSql;
    }

    public static boolean insertUser(User infoBean) {
        boolean result = false;
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase db = mgr.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", infoBean.userId);
            cv.put("user_nick_name", infoBean.nickName);
            cv.put("user_signature", infoBean.userName);
            cv.put("user_sex", infoBean.sex);
            cv.put("user_age", infoBean.age);
            cv.put("user_address", infoBean.address);
            cv.put("user_telephone", infoBean.telephone);
            cv.put("user_email", infoBean.email);
            cv.put("user_mobile", infoBean.mobile);
            cv.put("user_pic_url", infoBean.userExtra);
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

    public static boolean updateUser(User infoBean) {
        boolean result = false;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", infoBean.userId);
            cv.put("user_nick_name", infoBean.nickName);
            cv.put("user_signature", infoBean.userName);
            cv.put("user_sex", infoBean.sex);
            cv.put("user_age", infoBean.age);
            cv.put("user_address", infoBean.address);
            cv.put("user_telephone", infoBean.telephone);
            cv.put("user_email", infoBean.email);
            cv.put("user_mobile", infoBean.mobile);
            cv.put("user_pic_url", infoBean.userExtra);
            int rows = db.update("user", cv, "user_id = ?", new String[]{infoBean.userId});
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

    public static User queryUser(String userId) {
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase db = mgr.helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectByUserIdSql, new String[]{userId});
            if (!cursor.moveToFirst()) {
                return null;
            }
            User info = new User();
            info.userId = cursor.getString(0);
            info.nickName = cursor.getString(1);
            info.userName = cursor.getString(2);
            info.sex = cursor.getString(3);
            info.age = cursor.getString(4);
            info.address = cursor.getString(5);
            info.telephone = cursor.getString(6);
            info.email = cursor.getString(7);
            info.mobile = cursor.getString(8);
            info.userExtra = cursor.getString(9);
            return info;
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
