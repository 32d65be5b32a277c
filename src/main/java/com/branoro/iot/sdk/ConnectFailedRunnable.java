package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Reports a connect failure to the task with code -1.
 */
final class ConnectFailedRunnable implements Runnable {
    final DeviceConnector.ConnectTask listener;

    ConnectFailedRunnable(DeviceConnector.ConnectTask listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onError(new MSmartErrorMessage(-1, "Connect failed!", null));
    }
}
