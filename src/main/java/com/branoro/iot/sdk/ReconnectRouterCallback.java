/*
 * Handles the outcome of a router reconnect attempt. Success and failure alike post
 * FIND_DEVICE_IN_ROUTER as the next step, numbered one past the current step, as long as the
 * manager's state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ReconnectRouterCallback implements MSmartCallback {

    final ApConfigManager.ConnectStepHandler step;

    /*package*/ReconnectRouterCallback(ApConfigManager.ConnectStepHandler handler) {
        this.step = handler;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
            Logger.info("Reconnect router success");

            final ApConfigManager.StepInfo message = step.manager.new StepInfo(step.manager.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
            step.manager.messageHandler.sendMessage(message.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage error) {
        // The error is neither reported nor retried here, so a failed reconnect moves on to the
        // router search just as a successful one does.
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
            final ApConfigManager.StepInfo newStepMessage = step.manager.new StepInfo(step.manager.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
            step.manager.messageHandler.sendMessage(newStepMessage.toMessage());
        }
    }
}
