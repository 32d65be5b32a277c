/*
 * Builds ApiCall objects for user-account endpoints, all using "POST". Each method starts an
 * HttpRequest with buildAppRequest for calls that need no login, or with buildSessionRequest
 * otherwise. It then adds form parameters and pairs the request with a JsonResultParser for the
 * expected result type. Every password passes through CryptoUtils before it is added. login needs
 * the loginId returned by getLoginId for its hashes.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;

/**
 * 用户相关的接口
 */
public final class UserApi extends ApiRequestBuilder {
    /**
     * Needs no session. The nickname is sent only when non-empty, needActive goes out as "true" or
     * "false", and the password is sent twice: hashed as "password" and double-encoded as
     * "iampwd".
     */
    public final ApiCall<Void> register(String account, String userName, String password) {
        HttpRequest request = buildAppRequest("user/email/register"); // 拼装请求
        request.addParam("email", account);
        if (!TextUtils.isEmpty(userName)) {
            request.addParam("nickname", userName);
        }
        request.addParam("needActive", Boolean.toString(UserApiConfig.needActive));
        request.addParam("password", CryptoUtils.hash(password));
        request.addParam("iampwd", CryptoUtils.encode(CryptoUtils.encode(password)));
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(request, new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * The first step of logging in: clientType carries channelId, and the loginId in the result
     * must be passed to login.
     */
    public final ApiCall<LoginIdResult> getLoginId(String account) {
        HttpRequest request = buildAppRequest("user/login/id/get"); // 拼装请求
        request.addParam("clientType", channelId);
        request.addParam("loginAccount", account);
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<LoginIdResult> routerCall = new ApiCall<>(request, new JsonResultParser(LoginIdResult.class), "POST");
        return routerCall;
    }

    /**
     * Both password fields are hashed as loginId + inner value + appKey, so the loginId from
     * getLoginId must come first. A missing or empty pushToken is sent as "false".
     */
    public final ApiCall<LoginResult> login(String account, String password, String loginId, Bundle extraParams) {
        String pushToken = "";
        // A Bundle without this key, or with an empty value, leads to the literal "false" below.
        if (extraParams != null && extraParams.containsKey("pushToken")) {
            pushToken = extraParams.getString("pushToken");
        }

        HttpRequest request = buildAppRequest("user/login"); // 拼装请求
        request.addParam("clientType", channelId);
        request.addParam("loginAccount", account);
        // For loginId "L", this sends hash("L" + hash(password) + appKey), so the same password
        // gives a different value for each loginId.
        request.addParam("password", CryptoUtils
                .hash(loginId + CryptoUtils.hash(password) + appKey));
        // Fixed push channel code, sent on every login.
        request.addParam("pushType", "1");
        request.addParam("pushToken", TextUtils.isEmpty(pushToken) ? "false" : pushToken);
        request.addParam("iampwd", CryptoUtils
                .hash(loginId + CryptoUtils.encode(CryptoUtils.encode(password)) + appKey));
        // Every extra key is also sent, including pushToken; Bundle.getString returns null for any
        // value that is not a String.
        if (extraParams != null && extraParams.size() > 0) {
            Iterator<String> iterator = extraParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                request.addParam(key, extraParams.getString(key));
            }
        }
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<LoginResult> routerCall = new ApiCall<>(request, new JsonResultParser(LoginResult.class), "POST");
        return routerCall;
    }

    /**
     * Only the session request is sent, with no extra parameters.
     */
    public final ApiCall<Void> logout() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(buildSessionRequest("user/logout"), new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * Needs a session; the response fields are mapped by name onto UserInfo.
     */
    public final ApiCall<UserInfo> getUserInfo() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<UserInfo> routerCall = new ApiCall<>(buildSessionRequest("user/info/get"), new JsonResultParser(UserInfo.class), "POST");
        return routerCall;
    }

    /**
     * Needs no session; only the account is sent.
     */
    public final ApiCall<Void> resetPassword(String account) {
        HttpRequest request = buildAppRequest("user/password/email/reset"); // 拼装请求
        request.addParam("loginAccount", account);
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(request, new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * Needs a session. Each value is hashed or double-encoded first, then encrypted with
     * UserApiConfig.encryptKey.
     */
    public final ApiCall<Void> modifyPassword(String oldPassword, String newPassword) {
        HttpRequest request = buildSessionRequest("user/password/modify");
        request.addParam("oldPassword", CryptoUtils.encrypt(CryptoUtils.hash(oldPassword), UserApiConfig.encryptKey));
        request.addParam("newPassword", CryptoUtils.encrypt(CryptoUtils.hash(newPassword), UserApiConfig.encryptKey));
        // Only the new password gets the double-encoded form; the old one is sent in hashed form
        // only.
        request.addParam("newIampwd", CryptoUtils.encrypt(CryptoUtils.encode(CryptoUtils.encode(newPassword)), UserApiConfig.encryptKey));
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(request, new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * Needs a session; the matching account comes back as a UserInfo.
     */
    public final ApiCall<UserInfo> searchAccount(String account) {
        HttpRequest request = buildSessionRequest("user/account/search"); // 拼装请求
        request.addParam("loginAccount", account);
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<UserInfo> routerCall = new ApiCall<>(request, new JsonResultParser(UserInfo.class), "POST");
        return routerCall;
    }

    /**
     * Sends the bare session request, with no added parameters.
     */
    public final ApiCall<Void> updateSession() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(buildSessionRequest("user/session/update"), new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * 上传客户端的pushToken
     *
     * @param pushToken 客户端的pushToken
     */
    public final ApiCall<Void> updatePushToken(String pushToken) {
        HttpRequest request = buildSessionRequest("user/push/token/update");
        request.addParam("pushToken", pushToken);
        // Fixed message type code, always sent with the token.
        request.addParam("messageType", "1");
        @SuppressWarnings({"rawtypes", "unchecked"})
        ApiCall<Void> routerCall = new ApiCall<>(request, new JsonResultParser(Void.class), "POST");
        return routerCall;
    }

    /**
     * The picture goes into fileParams under "pic" rather than into the form parameters; the path
     * is wrapped in a File without checking that the file exists.
     */
    public final ApiCall<ProfilePicResult> uploadProfilePic(String picPath) {
        HttpRequest request = buildSessionRequest("user/profile/pic/upload");
        File file = new File(picPath);
        if (!TextUtils.isEmpty("pic")) {
            request.fileParams.put("pic", file);
        }
        @SuppressWarnings("unchecked")
        ApiCall<ProfilePicResult> result = new ApiCall(request, new JsonResultParser(ProfilePicResult.class), "POST");
        return result;
    }

    /**
     * Null or empty strings are left out of the request, but sex is always sent: true gives "1"
     * and false gives "2".
     */
    public final ApiCall<Void> modifyUserInfo(String nickname, boolean sex, String age, String address, String phone, String signature) {
        HttpRequest request = buildSessionRequest("user/info/modify");

        if (!TextUtils.isEmpty(nickname))
            request.addParam("nickname", nickname);
        if (sex)
            request.addParam("sex", "1");
        else
            request.addParam("sex", "2");
        if (!TextUtils.isEmpty(age))
            request.addParam("age", age);
        if (!TextUtils.isEmpty(address))
            request.addParam("address", address);
        if (!TextUtils.isEmpty(phone))
            request.addParam("phone", phone);
        if (!TextUtils.isEmpty(signature))
            request.addParam("signature", signature);

        @SuppressWarnings("unchecked")
        ApiCall<Void> result = new ApiCall(request, new JsonResultParser(Void.class), "POST");
        return result;
    }
}
