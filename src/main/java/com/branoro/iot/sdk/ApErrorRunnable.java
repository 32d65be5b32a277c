/*
 * Runs the ConfigCheck callback's onError with a null message, so no error details reach it.
 */
package com.branoro.iot.sdk;

final class ApErrorRunnable implements Runnable {

    final ApConfigManager.ConfigCheck check;

    /*package*/ApErrorRunnable(ApConfigManager.ConfigCheck check) {
        this.check = check;
    }

    @Override
    public final void run() {
        check.callback.onError(null);
    }

}
