/*
 * Declares the "family" table keyed by a text family ID, with required number and name and
 * optional description, address, coordinate, creation time and background columns, through
 * DbTable's name and create-SQL hooks.
 */
package com.branoro.iot.sdk;

public class FamilyTable extends DbTable<Object> {
    @Override
    protected final String getTableName() {
        return "family";
    }

    @Override
    protected final String getCreateSql() {
        return String.format("CREATE TABLE '%s'(%s)",
                "family",
                "'family_id' TEXT PRIMARY KEY NOT NULL,'family_number' TEXT NOT NULL,'family_name' TEXT NOT NULL,'family_description' TEXT,'family_address' TEXT,'family_coordinate' TEXT,'family_create_time' TEXT,'family_bg' TEXT");
    }

    private static final String selectByFamilyIdSql = String.format("SELECT * FROM '%s' WHERE family_id = ?", "family");
    private static final String selectAllSql = String.format("SELECT * FROM '%s'", "family");
}
