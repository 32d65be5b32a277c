/*
 * Wraps a ConfigCheck so its callback's onComplete can run as a Runnable, doing nothing else.
 */
package com.branoro.iot.sdk;

final class ApCompleteRunnable implements Runnable {

    final ApConfigManager.ConfigCheck check;

    /*package*/ApCompleteRunnable(ApConfigManager.ConfigCheck check) {
        this.check = check;
    }

    @Override
    public final void run() {
        check.callback.onComplete();
    }
}
