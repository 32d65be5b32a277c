/*
 * Stores login accounts in a SQLite "account" table keyed by user ID, using the shared helper from
 * DatabaseManager; the table name and create statement override DbTable's hooks.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class AccountTable extends DbTable<Account> {

    @Override
    protected final String getTableName() {
        return "account";
    }

    @Override
    protected final String getCreateSql() {
        return String.format("CREATE TABLE '%s'(%s)",
                "account",
                "'user_id' TEXT PRIMARY KEY NOT NULL,'user_account','user_password' TEXT NOT NULL");
    }

    /**
     * Inserts one row inside a transaction and returns true only when the insert yields a positive
     * row ID; a duplicate user_id makes SQLiteDatabase.insert return -1, so the call returns
     * false.
     */
    public static boolean insertAccount(Account account) {
        boolean result = false;
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase db = mgr.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", account.userId);
            cv.put("user_account", account.userAccount);
            cv.put("user_password", account.userPassword);
            long rowId = db.insert("account", null, cv);
            if (rowId <= 0) {
                return result;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            // Ending without setTransactionSuccessful rolls the insert back, so every false return
            // leaves the table unchanged.
            db.endTransaction();
        }
    }

    private static final String selectByUserIdSql = String.format("SELECT * FROM '%s' WHERE user_id=?", "account");
    private static final String selectAllSql = String.format("SELECT * FROM '%s'", "account");
}
