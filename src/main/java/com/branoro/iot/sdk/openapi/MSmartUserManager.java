package com.branoro.iot.sdk.openapi;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

/**
 * 与用户相关的信息管理，包括用户的登录、注册、信息修改等。
 */
public interface MSmartUserManager extends MSmartConstant, MSmartKeyDefine {

    /**
     * 使用指定用户账号登录，该接口以异步方式进行数据交换。
     *
     * @param account  用户登录帐号，非空
     * @param password 用户登录密码，非空
     * @param data     用户登录所带额外参数，可以为空
     * @param callback 用户登录回调，非空，类型为void；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void loginWithAccount(String account, String password, Bundle data, MSmartCallback callback);

    /**
     * 更新当前用户的Session
     *
     * @param callback 用户更新Session信息回调，非空，类型为空；错误码详见公共错误码
     */
    void updateUserSession(MSmartCallback callback);

    /**
     * 取得当前的Account ID，从SDK端取得，不可在Apps端Cache，统一从SDK端取得即可。
     *
     * @return 当前登录用户ID，可能为null
     */
    String getUserID();

    /**
     * 取得当前用户个人信息，若未设置可能为空，详见对应字段定义。
     *
     * @param callback 取得用户信息回调，非空，类型为Bundle；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void getUserInfo(MSmartDataCallback<Bundle> callback);

    /**
     * 更新用户个人信息
     *
     * @param userNickName 用户昵称：可以为空
     * @param userGender   用户性别，true is male or false
     * @param userBirthday 用户生日：可以为空
     * @param userAddress   用户所在地址，可以为空
     * @param userPhone     用户电话号码，可以为空
     * @param userSignature 个性签名：可以为空
     * @param callback 更新用户个人信息回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void modifyUserInfo(String userNickName,
                        boolean userGender,
                        String userBirthday,
                        String userAddress,
                        String userPhone,
                        String userSignature,
                        MSmartCallback callback);

    /**
     * 修改用户登录密码
     *
     * @param oldPassword 旧密码，非空
     * @param newPassword 新密码，非空
     * @param callback    修改用户密码回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void modifyPassword(String oldPassword, String newPassword, MSmartCallback callback);

    /**
     * 使用邮箱进行注册
     *
     * @param email    注册邮箱账号，非空
     * @param password 用户登录密码，非空
     * @param nickname 用户昵称，可以为空
     * @param callback 注册回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void registerWithEmail(String email, String password, String nickname,
                           MSmartCallback callback);

    /**
     * 通过邮箱重置用户密码
     *
     * @param emailAccount 邮箱账户，非空
     * @param callback     重置用户密码回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void resetPwdByEmail(String emailAccount, MSmartCallback callback);

    /**
     * 上传用户头像
     *
     * @param fileName 用户头像在本地存放的绝对地址
     * @param callback 上传用户头像回调，非空，类型为Bundle；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void uploadUserProfilePhoto(String fileName, MSmartDataCallback<Bundle> callback);

    /**
     * 用户登出
     */
    void logout();

    /**
     * 更新推送通道的Push Token
     *
     * @param pushToken 推送通道的Token，字符串类型
     * @param callback 更新推送Token回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void updatePushToken(String pushToken, MSmartCallback callback);

    /**
     * 通过账号查找用户
     *
     * @param account  用户帐号，非空
     * @param callback 查找用户回调，非空，类型为用户信息；错误码详见公共错误码，也可能抛出用户相关的错误码
     */
    void searchUserByAccount(String account, MSmartDataCallback<Bundle> callback);
}
