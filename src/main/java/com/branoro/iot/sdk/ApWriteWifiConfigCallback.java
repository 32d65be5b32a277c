/*
 * Handles the device's reply to the write-wifi-configuration request in the AP flow. A reply whose
 * first byte is 0 moves the flow to SWITCH_STA. Any other first byte is either retried through
 * retryStep or ends the step with a CODE_WRITE_WIFI_CFG_FAILED error. Transport failures are
 * sorted by code: a socket drop while the step number is above zero resends the same step, and
 * timeout, unreadable reply, interruption and disconnect each get their own sub code. Every path
 * is skipped unless the owner is still in STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApWriteWifiConfigCallback extends ResponseCallback<TwoByteResult> {
    final ApConfigManager.ApStepHandler task;

    ApWriteWifiConfigCallback(ApConfigManager.ApStepHandler stepHandler) {
        task = stepHandler;
    }

    @Override
    protected final void onSuccess(TransportResult<TwoByteResult> result) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            // Only a first byte of 0 counts as success. For example, a first byte of 1 falls to
            // the retry branch.
            if (result.getValue().firstByte == 0) {
                Logger.info("Write wifi configuration success!");
                ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 1, MSmartDeviceConfigStep.SWITCH_STA);
                task.owner.messageHandler.sendMessage(stepInfo.toMessage());
            } else if (!task.owner.retryStep(task.owner.currentStep)) {
                Logger.warn("Write wifi configuration failed as device response error message!");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, "Write wifi configuration failed");
                task.owner.failStep(errorMessage);
            }
        }
    }

    @Override
    protected final void onFailure(int errorCode, String errorMessage) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            // socket dropped: resend the current step, using up one retry
            if (-104 == errorCode && task.owner.currentStep.step > 0) {
                task.owner.currentStep.retryCount--;
                // The same StepInfo object is resent, so its step number is unchanged and it
                // carries the lowered retry count.
                task.resendStep(task.owner.currentStep);
                Logger.debug("Write wifi configuration failed as socket disconnected,retry it!");
            } else if (-102 == errorCode) {
                Logger.warn("Write wifi configuration timeout");
                // The transport's own error text is passed on as the message. A device-side error
                // reply gets a fixed text instead.
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_TIMEOUT, errorMessage);
                task.owner.failStep(error);
            } else if (-103 == errorCode) {
                Logger.warn("Write wifi configuration failed as can not resolve response");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_RESOLVE_FAILED, errorMessage);
                task.owner.failStep(error);
            } else if (-100 == errorCode) {
                Logger.warn("Write wifi configuration failed as interrupted");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_INTERRUPT, errorMessage);
                task.owner.failStep(error);
            } else if (-104 == errorCode) {
                Logger.warn("Write wifi configuration failed as socket disconnected!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT, errorMessage);
                task.owner.failStep(error);
            } else {
                // Codes without their own branch, such as -101, get only the general write-failed
                // code together with the transport's message.
                Logger.warn("Write wifi configuration failed!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, errorMessage);
                task.owner.failStep(error);
            }
        }
    }
}
