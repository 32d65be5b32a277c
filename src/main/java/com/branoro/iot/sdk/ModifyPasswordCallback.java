/*
 * Finishes a password change. Success goes straight to onComplete. Failure is mapped to an SDK
 * error, submitted as an error event and then passed to onError. Nothing local changes on either
 * path.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ModifyPasswordCallback extends ApiCallback<Void> {

	final UserManagerImpl owner;
	final MSmartCallback callback;

	ModifyPasswordCallback(UserManagerImpl owner, MSmartCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onSuccess(Response<Void> response) {
		Logger.info("Modify password success!");
		callback.onComplete();
	}

	@Override
	protected final void onFailure(Response<Void> response) {
		Logger.warn("Modify password failed: " + response.toString());

		MSmartErrorMessage errorMessage = ErrorMapper.map(response);

		/* Report error event */
		ErrorEventFactory.getInstance();
		ErrorInfo errorInfo = ErrorEventFactory.createError(4, errorMessage);
		BackgroundTaskManager.getInstance().submit(errorInfo);

		callback.onError(errorMessage);
	}

}
