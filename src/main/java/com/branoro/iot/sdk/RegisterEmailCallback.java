/*
 * Relays an email registration result: success calls onComplete, and failure calls onError with
 * the mapped SDK error. Unlike the other account callbacks here, it submits no error event.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

final class RegisterEmailCallback extends ApiCallback<Void> {

	final UserManagerImpl owner;
	final MSmartCallback callback;

	RegisterEmailCallback(UserManagerImpl owner, MSmartCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void onSuccess(Response<Void> response) {
		Logger.warn("Register with email success!");
		callback.onComplete();
	}

	@Override
	protected final void onFailure(Response<Void> response) {
		Logger.warn("Register with email failed: " + response.toString());
		callback.onError(ErrorMapper.map(response));
	}

}
