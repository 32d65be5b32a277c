package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.business.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.concurrent.ExecutorService;

/**
 * 用户管理接口实现,包含以下功能
 * 
 * <li>注册
 * <li>登录
 * <li>退出
 * <li>重置密码
 * <li>修改密码
 * <li>获取用户ID
 * <li>查询用户
 * <li>修改用户信息
 * <li>获取用户信息
 * <li>上传用户头像
 * 
 */

public final class UserManagerImpl implements MSmartUserManager {

	/**
	 * All AsyncTask work from this manager runs on one shared single-thread executor, so login,
	 * profile edits and photo uploads run strictly one after another in submission order.
	 */
	protected static ExecutorService executor = ThreadPools.getSingleThreadExecutor();

	UserApi userApi = new UserApi();

	UserTable userRepository = DatabaseManager.getInstance().getUserTable();

	/**
	 * 注册用户(电子邮件)
	 * 
	 * <h3>注意:</h3> 本函数为异步API接口,即完成时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 * 
	 * @param email
	 *            电子邮件地址
	 * @param confirm
	 *            验证码
	 * @param password
	 *            密码
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 * @see UserManagerImpl#resetPwdByEmail
	 */
	@Override
	public final void registerWithEmail(String email, String password, String nickname, MSmartCallback callback) {

		// The API takes the nickname before the password, the reverse of this method's parameter
		// order.
		userApi.register(email, nickname, password).execute(new RegisterEmailCallback(this, callback));

	}

	/**
	 * 用户登录
	 * 
	 * <h3>注意:</h3> 本函数为异步API接口,即完成时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 * 
	 * @param account
	 *            开发者用户账号,电子邮件或者手机号
	 * @param password
	 *            密码
	 * @param extras
	 *            附加参数
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	@Override
	public final void loginWithAccount(String account, String password, Bundle extras, MSmartCallback callback) {

		// Login runs on the shared executor, so a later getUserInfo or modifyUserInfo queued after
		// it sees the state login leaves behind.
		LoginTask task = new LoginTask(this, account, password, extras, callback);
		task.executeOnExecutor(executor, new Void[0]);

	}

	/**
	 * 用户退出
	 * 
	 */
	@Override
	public final void logout() {

		// Local state is cleared and the logout event dispatched before the server call, so
		// listeners see a logged-out state even if the request fails.
		AppConfig.getInstance().loggedIn = false;
		AppConfig.getInstance().userId = null;

		MSmartEvent logoutEvent = new MSmartEvent(4098, "Logout success");
		EventDispatcher.getInstance().dispatch(logoutEvent);

		// 退出: built (and signed) here with the session id, sent on the executor, since this runs on
		// the main thread.
		final ApiCall<Void> logoutCall = userApi.logout();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				logoutCall.execute(null);
			}
		});
		// The session id is cleared only after the logout request is built, so that request can
		// still carry it.
		AppConfig.getInstance().sessionId = null;
	}

	/**
	 * 获取当前用户ID
	 * 
	 * @return 当前已登录用户ID,如果没有登录则返回null
	 * 
	 */
	@Override
	public final String getUserID() {
		// The stored id is returned only while the logged-in flag is set; a leftover id after a
		// failed login stays hidden.
		if (AppConfig.getInstance().loggedIn) {
			return AppConfig.getInstance().userId;
		}
		return null;
	}

	/**
	 * 获取当前用户信息
	 * 
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	@Override
	public final void getUserInfo(MSmartDataCallback<Bundle> callback) {

		// Reads the cached user from the local table rather than the server, so it reflects the
		// last login or local edit.
		GetUserInfoTask task = new GetUserInfoTask(this, callback);
		task.executeOnExecutor(executor, new Void[0]);

	}

	/**
	 * 通过电子邮件重置密码
	 * 
	 * <h3>注意:</h3> 本函数为异步API接口,即完成时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 * 
	 * @param email
	 *            电子邮件地址
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	@Override
	public final void resetPwdByEmail(String email, MSmartCallback callback) {

		userApi.resetPassword(email).execute(new ResetPasswordCallback(this, callback));

	}

	/**
	 * 修改当前用户密码
	 * <p/>
	 * <h3>注意:></h3>此函数为异步API接口,即完成时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 * 
	 * @param oldPwd
	 *            旧密码
	 * @param newPwd
	 *            新密码
	 * @param callback
	 *            回调接口
	 * 
	 */
	@Override
	public final void modifyPassword(String oldPwd, String newPwd, MSmartCallback callback) {

		userApi.modifyPassword(oldPwd, newPwd).execute(new ModifyPasswordCallback(this, callback));

	}

	/**
	 * 查询用户
	 * 
	 * <h3>注意:></h3>此函数为异步API接口,即完成时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 * 
	 * @param account
	 *            开发者用户账号,即电子邮件或者手机号
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	@Override
	public final void searchUserByAccount(String account, MSmartDataCallback<Bundle> callback) {

		userApi.searchAccount(account).execute(new SearchUserCallback(this, callback));

	}

	/**
	 * 更新用户会话
	 * 
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	@Override
	public final void updateUserSession(MSmartCallback callback) {

		userApi.updateSession().execute(new UpdateSessionCallback(this, callback));

	}

	/**
	 * 修改用户个人信息
	 * 
	 * @param nickname
	 *            用户昵称
	 * @param isMale
	 *            用户性别是否为男
	 * @param age
	 *            用户年龄
	 * @param address
	 *            用户地址
	 * @param phone
	 *            用户手机号码
	 * @param signature
	 *            用户签名
	 * @param callback
	 *            完成/错误回调接口
	 */
	@Override
	public final void modifyUserInfo(String nickname, boolean isMale, String age, String address, String phone, String signature,
			MSmartCallback callback) {

		ModifyUserInfoTask task = new ModifyUserInfoTask(this, nickname, isMale, age, address, phone, signature, callback);
		task.executeOnExecutor(executor, new Void[0]);

	}

	/**
	 * 上传用户形象照片
	 * 
	 * @param picPath
	 *            照片路径
	 * @param callback
	 *            完成/错误回调接口
	 */
	@Override
	public final void uploadUserProfilePhoto(String picPath, MSmartDataCallback<Bundle> callback) {

		UploadProfilePhotoTask task = new UploadProfilePhotoTask(this, picPath, callback);
		task.executeOnExecutor(executor, new Void[0]);

	}

	/**
	 * 修改设置设备推送令牌
	 * 
	 * @param pushToken
	 *            设备推送令牌
	 * @param callback
	 *            完成/错误回调接口
	 */
	@Override
	public final void updatePushToken(String pushToken, MSmartCallback callback) {

		// Only the server is updated; nothing about the token is stored locally.
		userApi.updatePushToken(pushToken).execute(new UpdatePushTokenCallback(this, callback));

	}

}
