/*
 * Defines the SQLite table user_family, which links a user id to a family id with an optional
 * role, a required default-family flag and an optional nickname. getCreateSql and getTableName
 * supply its schema and name to DbTable.
 */
package com.branoro.iot.sdk;

public class UserFamilyTable extends DbTable<Object>{
  private static final String selectAllSql = String.format("SELECT * FROM '%s'", "user_family");
  private static final String selectByUserSql = String.format("SELECT * FROM '%s' WHERE user_id = ?", "user_family");
  private static final String selectByFamilySql = String.format("SELECT * FROM '%s' WHERE family_id = ? AND user_id = ? ", "user_family");

  @Override
  protected final String getCreateSql() {
    // The UNIQUE pair lets a user belong to several families but appear only once in each.
    return String.format("CREATE TABLE '%s'("
                    + "'user_id' TEXT NOT NULL,"
                    + "'family_id' TEXT NOT NULL,"
                    + "'role_id' TEXT,"
                    + "'is_default_family' BOOLEAN NOT NULL,"
                    + "'family_nickname' TEXT,"
                    + "UNIQUE ('user_id','family_id')"
                    + ")",
            "user_family");
  }

  @Override
  protected final String getTableName() {
    return "user_family";
  }
}
