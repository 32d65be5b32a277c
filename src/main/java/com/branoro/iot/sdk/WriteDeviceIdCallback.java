/*
 * Handles the device's reply to the write-device-id request in the AP flow. On success the
 * returned id is reformatted if it has 12 characters, saved in deviceInfo, and set as the
 * connection's token, and then GET_DEVICE_BASIC_INFO is posted. Failures are sorted by transport
 * code. A socket drop with retries left resends the step. A timeout, an unreadable reply, an
 * interruption, a disconnect or any other code ends the step with a write-id error. All of it is
 * skipped once the owner leaves STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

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
            // Only a 12-character id goes through formatDeviceId. An id of any other length is
            // stored as received, and a null text throws here.
            if (deviceId.length() == 12) {
                deviceId = ByteUtils.formatDeviceId(deviceId);
            }
            task.owner.deviceInfo.deviceId = deviceId;
            // This uses the connection that ApDeviceConnectListener stores on connect. If the
            // owner's connection is null, this line throws NullPointerException.
            task.owner.connection.setToken(deviceId);
            // The next step is numbered as the current step plus one, for example 5 to 6.
            ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
            task.owner.messageHandler.sendMessage(stepInfo.toMessage());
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
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_TIMEOUT, errorMessage);
                task.owner.failStep(error);
            } else if (-103 == errorCode) {
                Logger.warn("Write device id failed as can not resolve response");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_RESOLVE_FAILED, errorMessage);
                task.owner.failStep(error);
            } else if (-100 == errorCode) {
                Logger.warn("Write device id failed as interrupted");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_INTERRUPT, errorMessage);
                task.owner.failStep(error);
            } else if (-104 == errorCode) {
                Logger.warn("Write device id failed as socket disconnected!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_DEVICE_DISCONNECT, errorMessage);
                task.owner.failStep(error);
            } else {
                // Codes without their own branch get only the general write-id failure code
                // together with the transport's message.
                Logger.warn("Write device id failed!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, errorMessage);
                task.owner.failStep(error);
            }
        }
    }
}
