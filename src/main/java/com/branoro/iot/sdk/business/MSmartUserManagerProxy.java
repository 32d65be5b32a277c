/*
 * Sits in front of a UserManagerImpl and gives each account call the same shape. It logs the call
 * and throws IllegalArgumentException on missing arguments. For calls that need a session, it
 * checks the login flag and reports CODE_USER_NOT_LOGGED through the callback. It then runs the
 * delegate at once when already on the main thread, or posts it to a main-looper Handler.
 * registerWithEmail, loginWithAccount and resetPwdByEmail skip the login check, and getUserID
 * skips every step and calls straight through. Because posting is asynchronous, a call from a
 * background thread returns before the delegate has run.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.iot.sdk.AppConfig;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.StringUtils;
import com.branoro.iot.sdk.UserManagerImpl;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.File;

/**
 * Validates arguments and forwards user calls to the implementation on the main thread.
 */
public class MSmartUserManagerProxy implements MSmartUserManager {

    /**
     * Bound to the main looper, so posted Runnables run on the main thread in the order they were
     * posted.
     */
    private final Handler mainHandler;

    /**
     * Package-private and created once per proxy; every forwarding call ends here.
     */
    final MSmartUserManager delegate;

    public MSmartUserManagerProxy() {
        // A Handler given the main Looper explicitly can be built on any thread, so the proxy need
        // not be created on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        delegate = new UserManagerImpl();
    }

    @Override
    public void registerWithEmail(final String email, final String password, final String nickname, final MSmartCallback callback) {
        // Only the method name is logged; the email and password stay out of the log.
        Logger.info("registerWithEmail");

        // Bad input throws at once on the caller's thread instead of going to the callback. The
        // nickname is not checked and may be empty.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // On the main thread the delegate runs inside this call; on any other thread it is queued
        // and this method returns first.
        if (StringUtils.isMainThread()) {
            delegate.registerWithEmail(email, password, nickname, callback);
        } else {
            // The parameters are final so the anonymous Runnable can capture them, and the
            // callback stays referenced until the posted task runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.registerWithEmail(email, password, nickname, callback);
                }
            });
        }
    }

    @Override
    public void loginWithAccount(final String account, final String password,
                                 final Bundle extras, final MSmartCallback callback) {

        // Unlike registerWithEmail, this logs the account value.
        Logger.info("loginWithAccount: " + account);

        // extras is not checked and reaches the delegate as given, null included.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (StringUtils.isMainThread()) {
            delegate.loginWithAccount(account, password, extras, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.loginWithAccount(account, password, extras, callback);
                }
            });
        }
    }

    @Override
    public void logout() {
        Logger.info("logout");

        // Because the callback is null, a logout while logged out only writes an error log and
        // returns, with no notice to the caller.
        if (!checkLoggedIn(null)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.logout();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.logout();
                }
            });
        }
    }

    @Override
    public String getUserID() {
        // There is no logging, login check or thread switch here: the delegate runs on the
        // caller's thread and its value is returned as is.
        return delegate.getUserID();
    }

    @Override
    public void getUserInfo(final MSmartDataCallback<Bundle> callback) {
        Logger.info("getUserInfo");

        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        // Argument errors throw, but a not-logged-in state is reported through the callback with
        // CODE_USER_NOT_LOGGED.
        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.getUserInfo(callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.getUserInfo(callback);
                }
            });
        }
    }

    @Override
    public void resetPwdByEmail(final String email, final MSmartCallback callback) {
        Logger.info("resetPwdByEmail: " + email);

        if (TextUtils.isEmpty(email) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (StringUtils.isMainThread()) {
            delegate.resetPwdByEmail(email, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.resetPwdByEmail(email, callback);
                }
            });
        }
    }

    @Override
    public void modifyPassword(final String oldPassword, final String newPassword, final MSmartCallback callback) {
        Logger.info("modifyPassword");

        // Arguments are checked before login, so a null callback while logged out throws instead
        // of being reported; equal old and new passwords are not rejected here.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.modifyPassword(oldPassword, newPassword, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.modifyPassword(oldPassword, newPassword, callback);
                }
            });
        }
    }

    @Override
    public void searchUserByAccount(final String account, final MSmartDataCallback<Bundle> callback) {
        Logger.info("searchUserByAccount: " + account);

        if (TextUtils.isEmpty(account) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.searchUserByAccount(account, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.searchUserByAccount(account, callback);
                }
            });
        }
    }

    @Override
    public void updateUserSession(final MSmartCallback callback) {
        Logger.info("updateUserSession");

        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.updateUserSession(callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.updateUserSession(callback);
                }
            });
        }
    }

    @Override
    public void modifyUserInfo(final String nickname, final boolean isMan, final String birthday,
                               final String address, final String phone, final String signature, final MSmartCallback callback) {
        Logger.info("modifyUserInfo");

        // Only the callback is required; each profile string may be null or empty and is passed
        // through, and isMan goes to the delegate's gender parameter.
        if (callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.modifyUserInfo(nickname, isMan, birthday, address, phone, signature, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.modifyUserInfo(nickname, isMan, birthday, address, phone, signature, callback);
                }
            });
        }
    }

    @Override
    public void uploadUserProfilePhoto(final String file, final MSmartDataCallback<Bundle> callback) {
        Logger.info("uploadUserProfilePhoto");

        // An empty path throws before the login check, while a missing file throws only after it.
        if (TextUtils.isEmpty(file) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        // The existence check runs on the calling thread, and only after the login check, so when
        // logged out the login error is returned first.
        File photoFile = new File(file);

        // File.exists is also true for a directory, so only a path that does not exist is rejected
        // here.
        if (!photoFile.exists()) {
            throw new IllegalArgumentException("File not exists!");
        }

        if (StringUtils.isMainThread()) {
            delegate.uploadUserProfilePhoto(file, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.uploadUserProfilePhoto(file, callback);
                }
            });
        }
    }

    @Override
    public void updatePushToken(final String token, final MSmartCallback callback) {
        Logger.info("updatePushToken");

        if (TextUtils.isEmpty(token) || callback == null) {
            throw new IllegalArgumentException("Illegal params!");
        }

        if (!checkLoggedIn(callback)) {
            return;
        }

        if (StringUtils.isMainThread()) {
            delegate.updatePushToken(token, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.updatePushToken(token, callback);
                }
            });
        }
    }

    /**
     * Returns true when logged in. Otherwise it logs, reports CODE_USER_NOT_LOGGED to the callback
     * if one is given, and returns false. When called off the main thread, the error is posted, so it
     * arrives after false is returned.
     */
    private boolean checkLoggedIn(final MSmartErrorCallback errorCallback) {
        // The flag is read from the AppConfig singleton on every call, so a change to it takes
        // effect on the next call.
        if (AppConfig.getInstance().loggedIn) {
            return true;
        }

        // The error is logged whether or not a callback was given.
        Logger.error("User not login,please login first!");

        if (errorCallback != null) {
            if (StringUtils.isMainThread()) {
                // On the main thread onError runs before false is returned, so the callback fires
                // before the caller sees the result.
                errorCallback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
                    }
                });
            }
        }

        return false;
    }
}
