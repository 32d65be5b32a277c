/*
 * Serializable user profile made of plain string fields for id, names, contact details, age and
 * sex. toString prints most fields quoted under "user"-prefixed keys.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public final class User implements Serializable {
  public String address;
  public String userId;
  public String nickName;
  public String userName;
  public String sex;
  public String age;
  public String telephone;
  public String email;
  public String mobile;
  /**
   * Stored and serialized, but left out of toString.
   */
  public String userExtra;

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("User{");
    builder.append("userAddress='").append(address).append('\'');
    builder.append(", userID='").append(userId).append('\'');
    builder.append(", userNickName='").append(nickName).append('\'');
    builder.append(", userName='").append(userName).append('\'');
    builder.append(", userSex='").append(sex).append('\'');
    builder.append(", userAge='").append(age).append('\'');
    builder.append(", userTelephone='").append(telephone).append('\'');
    builder.append(", userEmail='").append(email).append('\'');
    builder.append(", userMobile='").append(mobile).append('\'');
    builder.append('}');
    return builder.toString();
  }
}
