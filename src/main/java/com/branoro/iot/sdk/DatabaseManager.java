/*
 * Keeps one process-wide SQLite setup. init registers nine table objects in a map keyed by class
 * name, then builds the open helper and opens the database once. Opening runs the helper
 * callbacks, which drop and recreate every registered table on first creation and on any version
 * change, up or down, so stored rows do not survive a version change. The typed getters and the
 * table classes read helper, so they work only after init has run.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Map;

/**
 * 功能：SQLite适配类
 */
public final class DatabaseManager {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static DatabaseManager instance;

    /**
     * Keyed by each table's class name. The helper callbacks iterate its values, so every table
     * must be put here before the database is first opened.
     */
    public final Map<String, DbTable> tables = new Hashtable<>();
    /**
     * Stays null until init sets it. It is volatile so table methods on other threads see it once
     * set, without taking the lock.
     */
    public volatile SQLiteOpenHelper helper;


    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    private DatabaseManager() {
    }

    /**
     * 功能：创造数据库
     */
    public final synchronized void init(Context context, String dbName) {
        // A second call does nothing, even with another database name.
        if (helper == null) {
            DeviceTable stDeviceTable = new DeviceTable();
            DeviceTypeTable stDeviceTypeTable = new DeviceTypeTable();
            AccountTable stUserAccountTable = new AccountTable();
            UserTable stUserTable = new UserTable();
            UserDeviceDao stUserDeviceTable = new UserDeviceDao();
            UserFriendTable stUserFriendTable = new UserFriendTable();
            UserFamilyTable stUserFamilyTable = new UserFamilyTable();
            FamilyTable stFamilyTable = new FamilyTable();
            FamilyDeviceTable stFamilyDeviceTable = new FamilyDeviceTable();

            tables.put(DeviceTable.class.getName(), stDeviceTable);
            tables.put(DeviceTypeTable.class.getName(), stDeviceTypeTable);
            tables.put(AccountTable.class.getName(), stUserAccountTable);
            tables.put(UserTable.class.getName(), stUserTable);
            tables.put(UserDeviceDao.class.getName(), stUserDeviceTable);
            tables.put(UserFriendTable.class.getName(), stUserFriendTable);
            tables.put(UserFamilyTable.class.getName(), stUserFamilyTable);
            tables.put(FamilyTable.class.getName(), stFamilyTable);
            tables.put(FamilyDeviceTable.class.getName(), stFamilyDeviceTable);
            helper = new DatabaseManager.DatabaseHelper(context.getApplicationContext(), dbName);
            // Opening here makes onCreate, onUpgrade or onDowngrade run now, while the tables map
            // is already filled.
            helper.getReadableDatabase();
        }
    }


    /**
     * Returns null until init has set helper, and afterwards the instance registered in init.
     */
    public final DeviceTable getDeviceTable() {
        DeviceTable stDeviceTable = null;
        if (helper != null) {
            stDeviceTable = (DeviceTable) tables.get(DeviceTable.class.getName());
        }
        return stDeviceTable;

    }

    public final DeviceTypeTable getDeviceTypeTable() {
        DeviceTypeTable stDeviceTypeTable = null;
        if (helper != null) {
            stDeviceTypeTable = (DeviceTypeTable) tables.get(DeviceTypeTable.class.getName());
        }
        return stDeviceTypeTable;
    }


    public final UserTable getUserTable() {
        UserTable stUserTable = null;
        if (helper != null) {
            stUserTable = (UserTable) tables.get(UserTable.class.getName());
        }
        return stUserTable;
    }

    public final UserDeviceDao getUserDeviceDao() {
        UserDeviceDao stUserDeviceTable = null;
        if (helper != null) {
            stUserDeviceTable = (UserDeviceDao) tables.get(UserDeviceDao.class.getName());

        }
        return stUserDeviceTable;
    }


    final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Changing this number makes the next open drop and recreate all registered tables.
         */
        private static final int DB_VERSION = 3;

        public DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DB_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            for (DbTable table : tables.values()) {
                table.recreate(db);
            }
        }

        @Override
        public final void onOpen(SQLiteDatabase db) {
            Logger.log("Database open!");
        }

        @Override
        public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("Database Upgrade!");
            for (DbTable table : tables.values()) {
                table.recreate(db);
            }
        }

        /**
         * SQLiteOpenHelper's default downgrade throws, so this override lets a lower stored
         * version open by recreating the tables, as an upgrade does.
         */
        @Override
        public final void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("Database Downgrade!");
            for (DbTable table : tables.values()) {
                table.recreate(db);
            }
        }
    }

}
