/*
 * Receives the outcome of scanning for the device while the phone is on the device AP. A found
 * device is copied into the owner's endpoint and deviceInfo. Its UDP version then decides which
 * handler drives the next steps, CONNECT_DEVICE is posted, and a step timeout is scheduled. An
 * error is either retried through retryStep or ends with a find-in-AP timeout. In both paths the
 * scanner is unregistered before the owner's state is tested.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeviceApInfoCallback implements MSmartDataCallback {
    final ApConfigManager.MainHandler stage;

    DeviceApInfoCallback(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final void onComplete(Object result) {
        // The result must be a DeviceScanResult. Any other type throws ClassCastException before
        // the scanner is unregistered.
        DeviceScanResult deviceScanResult = (DeviceScanResult) result;
        DeviceScanner.getInstance().unregister();
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            stage.owner.deviceEndpoint = deviceScanResult;
            stage.owner.deviceInfo.deviceSn = deviceScanResult.deviceSN;
            stage.owner.deviceInfo.deviceId = deviceScanResult.deviceID;
            stage.owner.deviceInfo.deviceSsid = deviceScanResult.deviceSSID;
            // The device type is stored as hex text, while the subtype is stored as decimal text;
            // for example, subtype 3 becomes "3".
            stage.owner.deviceInfo.setDeviceType(ByteUtils.toHex(deviceScanResult.deviceType));
            stage.owner.deviceInfo.deviceSubtype = Short.toString(deviceScanResult.deviceSubType);
            stage.owner.deviceMode = deviceScanResult.udpVersion;
            // UDP versions 2 and 130 use the third-generation AP flow
            if ((2 == stage.owner.deviceMode || 130 == stage.owner.deviceMode)) {
                Logger.info("Device ap configuration type is third generation!");
                // The two branches differ only in this handler: ConnectStepHandler for versions 2
                // and 130, and ApStepHandler for any other version, such as 1. The posted step and
                // the scheduled timeout are the same in both.
                stage.fallbackCallback = stage.owner.new ConnectStepHandler();
                ApConfigManager.StepInfo stepInfo = stage.owner.new StepInfo(stage.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.CONNECT_DEVICE);
                stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
                stage.owner.scheduleStepTimeout();
            } else {
                Logger.info("Device ap configuration type is normal!");
                stage.fallbackCallback = stage.owner.new ApStepHandler();
                ApConfigManager.StepInfo stepInfo = stage.owner.new StepInfo(stage.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.CONNECT_DEVICE);
                stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
                stage.owner.scheduleStepTimeout();
            }
        }
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        DeviceScanner.getInstance().unregister();
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            // A true result from retryStep only logs. Otherwise the step fails with the timeout
            // code, so every scan error that is not retried is reported as a timeout.
            if (stage.owner.retryStep(stage.owner.currentStep)) {
                Logger.debug("Find device in AP timeout,retry it!");
            } else {
                MSmartErrorMessage errorMessage = ApConfigManager.createError(MSmartErrorCode.CODE_FIND_DEVICE_IN_AP_TIMEOUT,
                        "Find device in AP timeout!");
                stage.owner.failStep(errorMessage);
            }
        }
    }
}
