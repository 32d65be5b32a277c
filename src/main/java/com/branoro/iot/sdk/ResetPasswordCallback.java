/*
 * Relays a password reset by email. On failure the response is mapped to an SDK error, submitted
 * as an error event through BackgroundTaskManager, then passed to onError. Success only calls
 * onComplete.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ResetPasswordCallback extends ApiCallback<Void> {

	final UserManagerImpl owner;
	final MSmartCallback callback;

	ResetPasswordCallback(UserManagerImpl owner, MSmartCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onSuccess(Response<Void> response) {
		Logger.info("Reset password with email success!");
		callback.onComplete();
	}

	@Override
	protected final void onFailure(Response<Void> response) {
		Logger.warn("Reset password with email failed: " + response.toString());

		MSmartErrorMessage errorMessage = ErrorMapper.map(response);

		/* Report error event */
		ErrorEventFactory.getInstance();
		ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
		BackgroundTaskManager.getInstance().submit(errorInfo);

		callback.onError(errorMessage);
	}

}
