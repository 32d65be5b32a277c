/*
 * Receives the result of the router scan in step 1. A match copies the scan into the run's device
 * info and schedules CONNECT_DEVICE; an error retries or fails the run. Both handlers do nothing
 * once the state has left STEP_FIND_IN_ROUTER, so a scan that finishes after reset or failure is
 * discarded.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApDeviceRouterFindCallback implements MSmartDataCallback {

    final ConfigStepHandler stepHandler;

    ApDeviceRouterFindCallback(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    public final void onComplete(Object data) {
        DeviceScanResult result = (DeviceScanResult)data;
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // 保存查找到的设备
            stepHandler.task.foundDevice = result;
            // These replace the null serial and id set by runStep; the type bytes become hex text
            // and the short subtype its decimal string.
            stepHandler.task.deviceInfo.deviceSn = result.deviceSN;
            stepHandler.task.deviceInfo.deviceId = result.deviceID;
            stepHandler.task.deviceInfo.deviceSsid = result.deviceSSID;
            stepHandler.task.deviceInfo.protocolVersion = result.protocolVersion;
            stepHandler.task.deviceInfo.setDeviceType(ByteUtils.toHex(result.deviceType));
            stepHandler.task.deviceInfo.deviceSubtype = Short.toString(result.deviceSubType);

            Logger.i("Find device in router success");

            // 切换到下一阶段
            ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 0,
                    MSmartDeviceConfigStep.CONNECT_DEVICE);
            // CONNECT_DEVICE gets index 2 and zero retries, so a failed connect fails the run on
            // its first attempt.
            stepHandler.task.stepMessageHandler.sendMessage(step.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage error) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // Rescans while retries remain; FIND_DEVICE_IN_ROUTER starts with none, so the first
            // error fails with CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT.
            if (ApDeviceConfig.retryStep(stepHandler.task, stepHandler.task.currentStep)) {
                Logger.d("Find device in router failed,retry it!");
            } else {
                MSmartErrorMessage message = ApDeviceConfig.createError(MSmartErrorCode.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!");
                ApDeviceConfig.notifyFailure(stepHandler.task, message);
            }
        }
    }
}
