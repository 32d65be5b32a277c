/*
 * Runnable that, when it runs while the owner is still in STEP_FIND_IN_ROUTER, runs the owner's
 * pending check. Outside that state it does nothing.
 */
package com.branoro.iot.sdk;

final class StepTimeoutTask implements Runnable {
    final ApConfigManager.MainHandler stage;

    StepTimeoutTask(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final void run() {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            stage.owner.pendingCheck.runCheck();
        }
    }
}
