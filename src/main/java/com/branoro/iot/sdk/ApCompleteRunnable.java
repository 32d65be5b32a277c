package com.branoro.iot.sdk;

/**
 * Posts a completion to the check's callback, for running on a handler thread.
 */
final class ApCompleteRunnable implements Runnable {

    final ApConfigManager.ConfigCheck step;

    /*package*/ApCompleteRunnable(ApConfigManager.ConfigCheck check) {
        this.step = check;
    }

    @Override
    public final void run() {
        step.callback.onComplete();
    }
}
