/*
 * Base for the table classes. Each subclass names its table and its CREATE statement, and the
 * shared methods use them to empty the table or to drop and rebuild it through the manager's
 * helper.
 */
package com.branoro.iot.sdk;

import android.database.sqlite.SQLiteDatabase;

/**
 * 功能：抽象类的表格
 */
public abstract class DbTable<Entity> {

    protected DbTable() {
    }

    /**
     * Returns false when no row was deleted, so an already empty table reports failure. It needs
     * init to have set the helper.
     */
    public boolean deleteAll() {
        SQLiteDatabase dbObj = DatabaseManager.getInstance().helper.getWritableDatabase();
        dbObj.beginTransaction();
        try {
            if (dbObj.delete(getTableName(), null, null) <= 0) {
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
     * The drop comes first so the CREATE cannot meet an existing table of that name.
     */
    protected final void recreate(SQLiteDatabase dbObj) {
        dbObj.execSQL(String.format("DROP TABLE IF EXISTS '%s'", getTableName()));
        dbObj.execSQL(getCreateSql());
    }

    /**
     * 获取所对应表格的名称
     */
    protected abstract String getTableName();

    /**
     * 获取创造表格的操作
     */
    protected abstract String getCreateSql();

}
