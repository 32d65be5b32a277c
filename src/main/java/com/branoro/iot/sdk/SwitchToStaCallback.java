/*
 * Handles the reply to the request that switches the device from AP to station mode in the AP
 * configuration flow. Both outcomes act only while the manager state is still STEP_FIND_IN_ROUTER,
 * so replies that arrive after the flow moved on are ignored. Success queues the RECONNECT_ROUTER
 * step with the step index plus one. Failures end the flow through ApConfigManager.failStep with
 * an error from createError, except one case that still advances.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SwitchToStaCallback extends ResponseCallback<SingleByteResult> {
    final ApConfigManager.ApStepHandler parent;

    SwitchToStaCallback(ApConfigManager.ApStepHandler parent) {
        this.parent = parent;
    }

    /**
     * 处理切换模块的结果
     *
     * @param response 响应数据
     */
    @Override
    protected final void onSuccess(TransportResult<SingleByteResult> response) {
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == parent.manager.state) {
            Logger.info("Switch ap to sta success!");
            ApConfigManager.StepInfo stepInfo = parent.manager.new StepInfo(parent.manager.currentStep.step + 1, 0, MSmartDeviceConfigStep.RECONNECT_ROUTER);
            parent.manager.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    protected final void onFailure(int code, String description) {
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == parent.manager.state) {
            // A -104 failure (logged as socket disconnected) is treated like success when the
            // current step index is above 0, and RECONNECT_ROUTER is queued. For example, with
            // step 3 the next StepInfo has step 4.
            if (-104 == code && parent.manager.currentStep.step > 0) {
                Logger.info("Switch to sta failed as socket disconnected,but should still run next step!");
                ApConfigManager.StepInfo stepInfo = parent.manager.new StepInfo(parent.manager.currentStep.step + 1, 0, MSmartDeviceConfigStep.RECONNECT_ROUTER);
                parent.manager.messageHandler.sendMessage(stepInfo.toMessage());
                return;
            }
            // 结束流程
            if (-102 == code) {
                Logger.error("Switch to sta timeout");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(14336, 14338, description);
                ApConfigManager.failStep(parent.manager, errorMessage);

            } else if (-103 == code) {
                Logger.error("Switch to sta failed as can not resolve response");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(14336, 14339, description);
                ApConfigManager.failStep(parent.manager, errorMessage);

            } else if (-100 == code) {
                Logger.error("Switch to sta failed as interrupted");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(14336, 14337, description);
                ApConfigManager.failStep(parent.manager, errorMessage);

            } else if (-104 == code) {
                Logger.error("Switch to sta failed as socket disconnected!");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(14336, 14340, description);
                ApConfigManager.failStep(parent.manager, errorMessage);

            } else {
                Logger.error("Switch to sta failed!");
                // Codes not listed above use the createError overload without a second code.
                MSmartErrorMessage errorMessage = ApConfigManager.createError(14336, description);
                ApConfigManager.failStep(parent.manager, errorMessage);
            }
        }
    }
}
