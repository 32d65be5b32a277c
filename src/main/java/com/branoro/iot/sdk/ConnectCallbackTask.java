/*
 * Last step of a connect chain: on success it turns keep-alive on, registers the connector for
 * disconnect tracking and reports completion on the main thread; on error it cancels the chain and
 * reports there.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectCallbackTask extends DeviceConnector.ChainedTask<DeviceConnector.ConnectSession> {

	final DeviceConnector owner;
	final MSmartCallback callback;

	ConnectCallbackTask(DeviceConnector owner, DeviceConnector.ConnectSession session, MSmartCallback callback) {
		// owner.super is required because ChainedTask is an inner class of DeviceConnector; the
		// null parent makes this the end of the chain.
		owner.super(null, session);
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void run() {
		session.channel.setKeepAlive(true);
		session.channel.addConnectionListener(owner);

		owner.mainHandler.post(new NotifyCompleteRunnable(this));
	}

	@Override
	protected final void onError(MSmartErrorMessage error) {
		Logger.info(error.toString());

		// currentTask is the chain's head, so cancelling it also cancels this task and every step
		// before it.
		owner.currentTask.cancel();
		session = null;
		owner.currentTask = null;

		owner.mainHandler.post(new NotifyErrorRunnable(this, error));
	}
}
