/*
 * Declares the account operations of the business layer, re-declaring those of the public openapi
 * user manager. Each call reports through an MSmartCallback or an MSmartDataCallback of Bundle.
 * The two exceptions are logout, which takes no callback, and getUserID, which returns the id
 * directly.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;

import com.branoro.iot.sdk.ManagerBase;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

public interface MSmartUserManager extends ManagerBase, com.branoro.iot.sdk.openapi.MSmartUserManager {


    @Override
    void registerWithEmail(String email, String password, String nickname, MSmartCallback callback);

    @Override
    void loginWithAccount(String account, String password, Bundle params, MSmartCallback callback);

    @Override
    void logout();

    @Override
    String getUserID();

    @Override
    void getUserInfo(MSmartDataCallback<Bundle> callback);

    @Override
    void resetPwdByEmail(String email, MSmartCallback callback);

    @Override
    void modifyPassword(String oldPassword, String newPassword, MSmartCallback callback);

    @Override
    void searchUserByAccount(String account, MSmartDataCallback<Bundle> callback);

    @Override
    void updateUserSession(MSmartCallback callback);

    /**
     * The gender flag is a boolean, and every other profile value is a plain string.
     */
    @Override
    void modifyUserInfo(String nickname, boolean gender, String birthday, String address, String phone, String signature, MSmartCallback callback);

    @Override
    void uploadUserProfilePhoto(String file, MSmartDataCallback<Bundle> callback);

    @Override
    void updatePushToken(String pushId, MSmartCallback callback);

}
