/*
 * Posted to the main handler by ConnectCallbackTask.onError, after the chain is cancelled, to pass
 * the error to the caller.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class NotifyErrorRunnable implements Runnable {

	final ConnectCallbackTask task;
	final MSmartErrorMessage error;

	NotifyErrorRunnable(ConnectCallbackTask task, MSmartErrorMessage error) {
		this.task = task;
		this.error = error;
	}

	@Override
	public final void run() {
		task.callback.onError(error);
	}
}
