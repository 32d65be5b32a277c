/*
 * Response model holding the loginId that UserApi.login takes as an argument and mixes into its
 * password hashes.
 */
package com.branoro.iot.sdk;

/**
 * 获取loginId的响应结果
 */
@SuppressWarnings("unused")
public class LoginIdResult {
    public String loginId;
}
