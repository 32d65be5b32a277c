/*
 * Reads the logged-in user's row from the local user table on the executor and returns its fields
 * as a Bundle. doInBackground returns an error message or null. onPostExecute runs on the main
 * thread. It turns null into onComplete with the Bundle, or an error into an error event plus
 * onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetUserInfoTask extends AsyncTask {

	final UserManagerImpl owner;
	final MSmartDataCallback callback;
	/**
	 * Filled by doInBackground; the return value is reserved for the error, so the Bundle travels
	 * in this field.
	 */
	private Bundle result;

	GetUserInfoTask(UserManagerImpl owner, final MSmartDataCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onPostExecute(Object result) {
		MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
		if (errorMessage == null) {
			callback.onComplete(this.result);
		} else {
			ErrorEventFactory.getInstance();
			ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
			BackgroundTaskManager.getInstance().submit(errorInfo);

			callback.onError(errorMessage);
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// With no login, getUserID returns null and no row is expected; a missing row is reported
		// as not logged in.
		User user = owner.userRepository.queryUser(owner.getUserID());
		if (user == null) {
			return new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null);
		}

		/* Parsing user information */
		result = new Bundle();
		result.putString("userID", user.userId);
		result.putString("userNickName", user.nickName);
		result.putString("userMobile", user.mobile);
		result.putString("userEmail", user.email);
		result.putString("userSex", user.sex);
		result.putString("userAge", user.age);
		result.putString("userAddress", user.address);
		result.putString("userPhone", user.telephone);
		// The picture URL is kept in the userExtra column, where UploadProfilePhotoTask writes it.
		result.putString("profilePicUrl", user.userExtra);
		// The signature is kept in userName, matching what ModifyUserInfoTask stores.
		result.putString("userSignature", user.userName);
		return null;
	}

}
