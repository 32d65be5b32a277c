package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Reports a connect failure with code -1 to the end of the task chain.
 */
final class ConnectFailedRunnable implements Runnable {
    final DeviceConnector.ConnectTask task;

    ConnectFailedRunnable(DeviceConnector.ConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.propagateError(new MSmartErrorMessage(-1, "Connect failed!", null));
    }
}
