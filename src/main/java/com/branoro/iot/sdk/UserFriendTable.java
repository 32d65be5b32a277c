/*
 * Defines the SQLite table user_friend for DbTable, with one row per user and friend id pair and
 * an optional note name.
 */
package com.branoro.iot.sdk;

public class UserFriendTable extends DbTable<Object>{
  private static final String selectAllSql = String.format("SELECT * FROM '%s'", "user_friend");
  private static final String selectByUserSql = String.format("SELECT * FROM '%s' WHERE user_id=?", "user_friend");

  @Override
  protected final String getCreateSql() {
    // Both ids are required, and inserting the same pair twice violates the UNIQUE constraint.
    return String.format("CREATE TABLE '%s'("
                    + "'user_id' TEXT NOT NULL,"
                    + "'friend_id' TEXT NOT NULL,"
                    + "'friend_note_name' TEXT,"
                    + "UNIQUE ('user_id','friend_id')"
                    + ")",
            "user_friend");
  }

  @Override
  protected final String getTableName() {
    return "user_friend";
  }
}
