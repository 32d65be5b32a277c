/*
 * Serializable holder for a user's id, account name and password; toString renders all three
 * fields quoted in an Account{...} form.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public final class Account implements Serializable {
  /**
   * 用户ID
   */
  public String        userId;
  /**
   * 用户账号
   */
  public String        userAccount;
  /**
   * 用户密码
   */
  public String        userPassword;

  @Override
  public final String toString() {
    return "Account{userID='" + userId + '\'' + ", userAccount='"
            + userAccount + '\'' + ", userPassword='" + userPassword + '\'' + '}';
  }
}
