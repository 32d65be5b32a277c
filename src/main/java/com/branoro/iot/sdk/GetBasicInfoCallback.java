/*
 * Handles the device's reply to the basic-info request sent by GET_DEVICE_BASIC_INFO. A reply
 * replaces the device type and subtype in the run's device info and schedules ACTIVE_DEVICE.
 * Failures are mapped by status to a retry, a skip to activation or a CODE_GET_A0_FAILED error
 * with a sub-code. Nothing happens once the run has left STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetBasicInfoCallback extends ResponseCallback<DeviceByteShortResult> {

    final ConfigStepHandler stepHandler;

    GetBasicInfoCallback(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    protected final void onSuccess(TransportResult<DeviceByteShortResult> result) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // 收集设备信息
            stepHandler.task.deviceInfo.setDeviceType(ByteUtils.toHex(result.getValue().type));
            stepHandler.task.deviceInfo.deviceSubtype = Short.toString(result.getValue().code);

            Logger.i(String.format("Get device a0 info success, device type: %s subType: %s",
                    stepHandler.task.deviceInfo.deviceType, stepHandler.task.deviceInfo.deviceSubtype));

            // 执行下一阶段
            ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 2,
                    MSmartDeviceConfigStep.ACTIVE_DEVICE);
            stepHandler.task.stepMessageHandler.sendMessage(step.toMessage());
        }
    }

    @Override
    protected final void onFailure(int status, String message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // This branch takes -104 only while retries remain; after two reconnect attempts, the
            // next -104 falls to the disconnect error below.
            if ((-104 == status) && (stepHandler.task.currentStep.retryCount > 0)) {
                stepHandler.task.currentStep.retryCount -= 1;
                stepHandler.sendStep(stepHandler.task.currentStep);

                Logger.d("Get device a0 info failed as socket disconnected,retry it!");
            } else if (-102 == status) {
                Logger.w("Get device a0 info timeout!");
                Logger.i("Set device sub type 0 as timeout!");

                // 执行下一阶段
                ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 2,
                        MSmartDeviceConfigStep.ACTIVE_DEVICE);
                stepHandler.task.stepMessageHandler.sendMessage(step.toMessage());
            } else if (-103 == status) {
                Logger.w("Get device a0 info failed as can not resolve response!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0D_RESOLVE_FAILED, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else if (-100 == status) {
                Logger.w("Get device a0 info failed as interrupted!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_INTERRUPT, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else if (-104 == status) {
                Logger.w("Get device a0 info failed as socket disconnected!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_DEVICE_DISCONNECT, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else {
                Logger.w("Get device a0 info failed!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_GET_A0_FAILED, message);
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            }
        }
    }
}
