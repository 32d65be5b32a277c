/*
 * Uploads a profile picture on the executor and returns the new picture URL in a Bundle. On
 * success the URL is also written into the current user's local row, in the userExtra column.
 * GetUserInfoTask reports that column as profilePicUrl. On failure the mapped error is reported as
 * an event and passed to onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class UploadProfilePhotoTask extends AsyncTask {

	final UserManagerImpl owner;
	final String filePath;
	final MSmartDataCallback callback;
	/**
	 * Set only on success; onPostExecute hands it to onComplete because the return value carries
	 * the error.
	 */
	private Bundle resultBundle;

	UploadProfilePhotoTask(UserManagerImpl owner, String filePath, MSmartDataCallback callback) {
		this.owner = owner;
		this.filePath = filePath;
		this.callback = callback;
	}

	@Override
	protected final void onPostExecute(Object result) {
		MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;
		if (errorMessage == null) {

			callback.onComplete(this.resultBundle);
		} else {
			ErrorEventFactory.getInstance();
			ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
			BackgroundTaskManager.getInstance().submit(errorInfo);

			callback.onError(errorMessage);
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		ApiResponse<ProfilePicResult> apiResponse = owner.userApi.uploadProfilePic(filePath).execute(null);
		if (apiResponse.getResponse().isSuccess()) {
			Logger.info("Request upload user profile photo success!");
			User user = owner.userRepository.queryUser(AppConfig.getInstance().userId);
			// With no local row there is no local update, but the upload still counts as a
			// success.
			if (user != null) {
				user.userExtra = apiResponse.getResponse().data.profilePicUrl;
				owner.userRepository.updateUser(user);
			}

			resultBundle = new Bundle();
			resultBundle.putString("profilePicUrl", apiResponse.getResponse().data.profilePicUrl);
		} else {
			Logger.info("Request upload user profile photo failed: " + apiResponse.getResponse().toString());
			return ErrorMapper.map(apiResponse.getResponse());
		}
		return null;
	}

}
