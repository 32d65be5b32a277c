package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Handles the device's answer to the write device id request, then goes on to basic info.
 */
final class WriteDeviceIdCallback extends ResponseCallback<StringResult> {
    final ApConfigManager.ApStepHandler task;

    WriteDeviceIdCallback(ApConfigManager.ApStepHandler stepHandler) {
        task = stepHandler;
    }

    @Override
    protected final void onSuccess(TransportResult<StringResult> result) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            String deviceId = result.getValue().text;
            Logger.info("Write device id success: " + deviceId);
            // A 12-character id is turned into the device id form; any other length is kept as it
            // is.
            if (deviceId.length() == 12) {
                deviceId = ByteUtils.formatDeviceId(deviceId);
            }
            task.owner.deviceInfo.deviceId = deviceId;
            // The device id also becomes the channel token, so later requests are sent with it.
            task.owner.connection.setToken(deviceId);
            ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
            task.owner.handler3.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    protected final void onFailure(int errorCode, String errorMessage) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            // socket dropped: resend the current step while retries remain, using one up
            if (-104 == errorCode && task.owner.currentStep.retryCount > 0) {
                task.owner.currentStep.retryCount--;
                task.resendStep(task.owner.currentStep);
                Logger.warn("Write device id failed as socket disconnect,retry connect it!");
            } else if (-102 == errorCode) {
                Logger.warn("Write device id timeout");
                MSmartErrorMessage m = ApConfigManager.createError(13824, 13826, errorMessage);
                task.owner.failStep(m);
            } else if (-103 == errorCode) {
                Logger.warn("Write device id failed as can not resolve response");
                MSmartErrorMessage m = ApConfigManager.createError(13824, 13827, errorMessage);
                task.owner.failStep(m);
            } else if (-100 == errorCode) {
                Logger.warn("Write device id failed as interrupted");
                MSmartErrorMessage m = ApConfigManager.createError(13824, 13825, errorMessage);
                task.owner.failStep(m);
            } else if (-104 == errorCode) {
                Logger.warn("Write device id failed as socket disconnected!");
                MSmartErrorMessage m = ApConfigManager.createError(13824, 13828, errorMessage);
                task.owner.failStep(m);
            } else {
                Logger.warn("Write device id failed!");
                MSmartErrorMessage m = ApConfigManager.createError(13824, errorMessage);
                task.owner.failStep(m);
            }
        }
    }
}
