/*
 * Receives the reply to the id write of WRITE_DEVICE_ID. On success the returned id becomes the
 * run's device id and connection token, and GET_DEVICE_BASIC_INFO is scheduled. On failure the
 * step reconnects and resends while retries remain, or the run ends through notifyFailure. Both
 * handlers ignore events once the run has left STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Handles the device's reply to the id write, mapping transport status codes to sub-codes under
 * CODE_WRITE_ID_FAILED.
 */
final class WriteIdCallback extends ResponseCallback<StringResult> {

    final ConfigStepHandler stepHandler;

    WriteIdCallback(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    protected final void onSuccess(TransportResult<StringResult> result) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            String deviceId = result.getValue().text;
            Logger.i("Write device id success: " + deviceId);

            // 12位的设备ID需要转换
            if (deviceId.length() == 12) {
                // Only a 12-character id goes through ByteUtils.formatDeviceId; ids of any other
                // length are stored as received.
                deviceId = ByteUtils.formatDeviceId(deviceId);
            }
            stepHandler.task.deviceInfo.deviceId = deviceId;
            // Later packets built from connection.token, such as the basic-info request, carry the
            // new id.
            stepHandler.task.connection.setToken(deviceId);

            // 切换到下一阶段
            ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 2,
                    MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
            // GET_DEVICE_BASIC_INFO becomes step 4 with two retries.
            stepHandler.task.stepMessageHandler.sendMessage(step.toMessage());
        }
    }

    @Override
    protected final void onFailure(int status, String message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // -104 reconnects only while retries remain, and after two resends the next -104
            // reaches the disconnect branch. Unlike the basic-info step, a -102 timeout here fails
            // the run.
            if ((-104 == status) && (stepHandler.task.currentStep.retryCount > 0)) {
                stepHandler.task.currentStep.retryCount -= 1;
                stepHandler.sendStep(stepHandler.task.currentStep);

                Logger.w("Write device id failed as socket disconnect,retry connect it!");
            } else if (-102 == status) {
                Logger.w("Write device id timeout");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_TIMEOUT, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else if (-103 == status) {
                Logger.w("Write device id failed as can not resolve response");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_RESOLVE_FAILED, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else if (-100 == status) {
                Logger.w("Write device id failed as interrupted");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_INTERRUPT, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else if (-104 == status) {
                Logger.w("Write device id failed as socket disconnected!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_DEVICE_DISCONNECT, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else {
                Logger.w("Write device id failed!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            }
        }
    }
}
