package com.branoro.iot.sdk;

/**
 * Posts a failure to the check's callback; the error passed is always null.
 */
final class ApErrorRunnable implements Runnable {

    final ApConfigManager.ConfigCheck step;

    /*package*/ApErrorRunnable(ApConfigManager.ConfigCheck check) {
        this.step = check;
    }

    @Override
    public final void run() {
        step.callback.onError(null);
    }

}
