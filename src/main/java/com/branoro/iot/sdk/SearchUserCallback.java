package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Turns a search result into a Bundle with the same keys GetUserInfoTask uses, so callers can read
 * both alike.
 */
final class SearchUserCallback extends ResponseCallback2<UserInfo> {

	final UserManagerImpl owner;
	final MSmartDataCallback callback;

	SearchUserCallback(UserManagerImpl owner, MSmartDataCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onSuccess(Response<UserInfo> response) {
		Logger.info("Request search user success!");
		// Assumes a successful response always carries data; a null body would throw here.
		UserInfo UserInfo = response.data;
		/* Parsing user information */
		Bundle bundle = new Bundle();
		// Each field is copied as a string, so absent fields become null entries rather than
		// missing keys.
		bundle.putString("userID", UserInfo.id);
		bundle.putString("userNickName", UserInfo.nickname);
		bundle.putString("userMobile", UserInfo.mobile);
		bundle.putString("userEmail", UserInfo.email);
		bundle.putString("userSex", UserInfo.sex);
		bundle.putString("userAge", UserInfo.age);
		bundle.putString("userAddress", UserInfo.address);
		bundle.putString("userPhone", UserInfo.phone);
		bundle.putString("userRegisterTime", UserInfo.registerTime);
		bundle.putString("profilePicUrl", UserInfo.profilePicUrl);
		bundle.putString("userSignature", UserInfo.signature);

		callback.onComplete(bundle);
	}

	@Override
	protected final void onFailure(Response<UserInfo> response) {
		// Failures are mapped, reported as an error event, then passed to the caller, in that
		// order.
		Logger.info("Request search user failed: " + response.toString());

		MSmartErrorMessage errorMessage = ErrorMapper.map(response);

		/* Report error event */
		ErrorEventFactory.getInstance();
		ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
		BackgroundTaskManager.getInstance().submit(errorInfo);

		callback.onError(errorMessage);
	}

}
