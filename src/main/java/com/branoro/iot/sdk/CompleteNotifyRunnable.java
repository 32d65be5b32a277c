package com.branoro.iot.sdk;

/**
 * Completes the connect task by running the next step of its chain.
 */
final class CompleteNotifyRunnable implements Runnable {
    final DeviceConnector.ConnectTask task;

    CompleteNotifyRunnable(DeviceConnector.ConnectTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.runParent();
    }
}
