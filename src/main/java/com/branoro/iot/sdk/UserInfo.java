/*
 * Response model for user details, returned by getUserInfo and searchAccount; every field is text,
 * so values such as age arrive as strings.
 */
package com.branoro.iot.sdk;

/**
 * 用户信息
 *
 */
public class UserInfo {

    /**
     * 用户ID
     */
    public String id;

    /**
     * 用户昵称
     */
    public String nickname;

    /**
     * 邮箱
     */
    public String email;
    public String mobile;
    /**
     * 注册时间
     */
    public String registerTime;
    /**
     * 性别
     */
    public String sex;
    /**
     * 年龄
     */
    public String age;
    /**
     * 地址
     */
    public String address;
    /**
     * 个性签名
     */
    public String signature;
    /**
     * 电话
     */
    public String phone;
    /**
     * 用户头像图片URL
     */
    public String profilePicUrl;
}
