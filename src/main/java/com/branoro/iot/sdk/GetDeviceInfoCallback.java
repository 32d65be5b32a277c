/*
 * Handles the reply to the device basic-info query in the AP flow. A reply gives the device type,
 * stored as hex, and a subtype code, stored as decimal text, after which WRITE_WIFI_CONFIGURATION
 * is posted. Transport failures are sorted by code. A socket drop while the step number is above
 * zero resends the same step. A timeout fails only for device modes above 1 and otherwise carries
 * on with subtype "0". Every other code fails the step, with its own sub code where it has one.
 * Nothing happens once the owner is out of STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class GetDeviceInfoCallback extends ResponseCallback<DeviceByteShortResult> {
    final ApConfigManager.ApStepHandler task;

    GetDeviceInfoCallback(ApConfigManager.ApStepHandler stepHandler) {
        task = stepHandler;
    }

    @Override
    protected final void onSuccess(TransportResult<DeviceByteShortResult> result) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            String deviceType = ByteUtils.toHex(result.getValue().type);
            task.owner.deviceInfo.setDeviceType(deviceType);
            short subType = result.getValue().code;
            // Short.toString keeps the sign, so a code of -1 is stored as "-1", and 5 as "5".
            task.owner.deviceInfo.deviceSubtype = Short.toString(subType);
            Logger.info(String.format("Get device a0 info success, device type: %s subType: %s", task.owner.deviceInfo.deviceType, task.owner.deviceInfo.deviceSubtype));
            // The next step is numbered as the current step plus one, for example 6 to 7.
            ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION);
            task.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    protected final void onFailure(int errorCode, String errorMessage) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            // socket dropped: resend the current step, giving back the retry it uses
            if (-104 == errorCode && task.owner.currentStep.step > 0) {
                task.owner.currentStep.retryCount--;
                // The same StepInfo object is resent, so its step number and lowered retry count
                // carry over.
                task.resendStep(task.owner.currentStep);
                Logger.debug("Get device a0 info failed as socket disconnected,retry it!");
            } else if (-102 == errorCode) {
                Logger.warn("Get device a0 info timeout!");
                // older devices may not answer this query; continue with sub type 0
                if (task.owner.deviceMode > 1) {
                    // deviceMode holds the scanned UDP version. For example, mode 2 or 130 fails
                    // here, while mode 1 or 0 continues with subtype 0.
                    MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_TIMEOUT, errorMessage);
                    task.owner.failStep(error);
                } else {
                    // Only the subtype is forced to "0". deviceType keeps whatever was set
                    // earlier, such as the value the scan stored.
                    task.owner.deviceInfo.deviceSubtype = "0";
                    Logger.info(String.format("Get device a0 info success, device type: %s subType: %s", task.owner.deviceInfo.deviceType, task.owner.deviceInfo.deviceSubtype));
                    ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION);
                    task.owner.messageHandler.sendMessage(stepInfo.toMessage());
                }
            } else if (-103 == errorCode) {
                Logger.warn("Get device a0 info failed as can not resolve response!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0D_RESOLVE_FAILED, errorMessage);
                task.owner.failStep(error);
            } else if (-100 == errorCode) {
                Logger.warn("Get device a0 info failed as interrupted!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_INTERRUPT, errorMessage);
                task.owner.failStep(error);
            } else if (-104 == errorCode) {
                Logger.warn("Get device a0 info failed as socket disconnected!");
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_DEVICE_DISCONNECT, errorMessage);
                task.owner.failStep(error);
            } else {
                Logger.warn("Get device a0 info failed!");
                // Codes without their own branch get only the general basic-info failure code
                // together with the transport's message.
                MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_GET_A0_FAILED, errorMessage);
                task.owner.failStep(error);
            }
        }
    }
}
