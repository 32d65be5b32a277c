package com.branoro.iot.sdk;

/**
 * Calls the connect task's completion.
 */
final class CompleteNotifyRunnable implements Runnable {
    final DeviceConnector.ConnectTask listener;

    CompleteNotifyRunnable(DeviceConnector.ConnectTask listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onComplete();
    }
}
