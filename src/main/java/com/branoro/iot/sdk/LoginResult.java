/*
 * Response model for a login request, holding session and access credentials plus basic profile
 * text, all as strings.
 */
package com.branoro.iot.sdk;

/**
 * 用户登录请求的响应结果
 *
 */
@SuppressWarnings("unused")
public class LoginResult {
    public String email;
    public String sessionId;
    public String userId;
    public String accessToken;
    public String versionCode;
    public String nickname;
}
