/*
 * Sends a profile change to the server on the executor. Only after the server accepts it are the
 * same values copied into the current user's local row. doInBackground returns null or a mapped
 * error. onPostExecute turns that into onComplete, or an error event plus onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyUserInfoTask extends AsyncTask {

	final UserManagerImpl owner;
	final String nickname;
	final boolean male;
	final String age;
	final String address;
	final String phone;
	final String signature;
	final MSmartCallback callback;

	ModifyUserInfoTask(UserManagerImpl owner, String nickname, boolean male, String age, String address, String phone,
			String signature, MSmartCallback callback) {
		this.owner = owner;
		this.nickname = nickname;
		this.male = male;
		this.age = age;
		this.address = address;
		this.phone = phone;
		this.signature = signature;
		this.callback = callback;
	}

	@Override
	protected final void onPostExecute(Object result) {
		MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;

		if (errorMessage == null) {
			callback.onComplete();
		} else {
			ErrorEventFactory.getInstance();
			ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
			BackgroundTaskManager.getInstance().submit(errorInfo);

			callback.onError(errorMessage);
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		ApiResponse apiResponse = owner.userApi
				.modifyUserInfo(nickname, male, age, address, phone, signature).execute(null);
		if (apiResponse.getResponse().isSuccess()) {
			Logger.info("Modify user information success!");

			/* Update Database */
			User user = owner.userRepository.queryUser(AppConfig.getInstance().userId);
			// A missing local row is skipped and the call still succeeds, since the server already
			// accepted the change.
			if (user != null) {
				user.nickName = nickname;
				// Sex is stored as "1" for male and "2" otherwise.
				user.sex = male ? "1" : "2";
				user.age = age;
				user.address = address;
				user.telephone = phone;
				// The signature goes into the userName column, where GetUserInfoTask reads it
				// back.
				user.userName = signature;

				owner.userRepository.updateUser(user);
			}
		} else {
			Logger.info("Modify user information failed: " + apiResponse.getResponse().toString());
			// On failure the local row is left untouched.
			return ErrorMapper.map(apiResponse.getResponse());
		}
		return null;
	}
}
