/*
 * Posted to the main handler by ConnectCallbackTask to report a finished connect.
 */
package com.branoro.iot.sdk;

final class NotifyCompleteRunnable implements Runnable {

	final ConnectCallbackTask task;

	NotifyCompleteRunnable(ConnectCallbackTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.callback.onComplete();
	}
}
