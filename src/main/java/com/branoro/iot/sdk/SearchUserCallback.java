/*
 * Turns a user search response into a Bundle for the caller. A failure is mapped to an SDK error,
 * reported as an event and passed to onError.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SearchUserCallback extends ApiCallback<UserInfo> {

	final UserManagerImpl owner;
	final MSmartDataCallback callback;

	SearchUserCallback(UserManagerImpl owner, MSmartDataCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onSuccess(Response<UserInfo> response) {
		Logger.info("Request search user success!");
		// response.data is read without a check, so a success response must carry a UserInfo.
		UserInfo userInfo = response.data;
		/* Parsing user information */
		Bundle bundle = new Bundle();
		bundle.putString("userID", userInfo.id);
		bundle.putString("userNickName", userInfo.nickname);
		bundle.putString("userMobile", userInfo.mobile);
		bundle.putString("userEmail", userInfo.email);
		bundle.putString("userSex", userInfo.sex);
		bundle.putString("userAge", userInfo.age);
		bundle.putString("userAddress", userInfo.address);
		bundle.putString("userPhone", userInfo.phone);
		// The keys match GetUserInfoTask's plus userRegisterTime; here the picture URL and
		// signature come straight from the server's own fields.
		bundle.putString("userRegisterTime", userInfo.registerTime);
		bundle.putString("profilePicUrl", userInfo.profilePicUrl);
		bundle.putString("userSignature", userInfo.signature);

		callback.onComplete(bundle);
	}

	@Override
	protected final void onFailure(Response<UserInfo> response) {
		Logger.info("Request search user failed: " + response.toString());

		MSmartErrorMessage errorMessage = ErrorMapper.map(response);

		/* Report error event */
		ErrorEventFactory.getInstance();
		ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
		BackgroundTaskManager.getInstance().submit(errorInfo);

		callback.onError(errorMessage);
	}

}
