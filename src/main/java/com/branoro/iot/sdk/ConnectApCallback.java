/*
 * Result callback for the step that joins the phone to the device's access point. On success it
 * posts FIND_DEVICE_IN_AP. On an error it builds an SsidCheck on the device SSID, links a
 * ConnectApRollbackCallback to it, and passes that check to finishStep along with an error chosen
 * by the error code. Because the check and its rollback callback refer to each other, the
 * rollback's onComplete can still move on to FIND_DEVICE_IN_AP. Both paths do nothing once the
 * owner has left STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectApCallback implements MSmartCallback {
    final ApConfigManager.MainHandler stage;

    ConnectApCallback(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final void onComplete() {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            Logger.info("Connect AP success");
            ApConfigManager.StepInfo stepInfo = stage.owner.new StepInfo(stage.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_AP);
            stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            // The check and its callback are built before the error code is examined, so every
            // branch gives finishStep the same SsidCheck.
            ApConfigManager.SsidCheck ssidCheck = stage.owner.new SsidCheck(stage.owner.currentStep, stage.owner.configParams.deviceSsid);
            ssidCheck.setCallback(new ConnectApRollbackCallback(this, ssidCheck));
            // Codes -4, -1 and -3 get the password, timeout and wifi-disabled sub codes. Any other
            // code, for example -2, falls to the last branch.
            if (-4 == message.getErrorCode()) {
                Logger.warn("Connect AP failed as password wrong!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_AP_FAILED, MSmartErrorCode.CODE_CONNECT_AP_PWD_WRONG, "AP password wrong!");
                stage.owner.finishStep(m, ssidCheck);
            } else if (-1 == message.getErrorCode()) {
                Logger.warn("Connect AP timeout!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_AP_FAILED, MSmartErrorCode.CODE_CONNECT_AP_TIMEOUT, "Connect device AP timeout!");
                stage.owner.finishStep(m, ssidCheck);
            } else if (-3 == message.getErrorCode()) {
                Logger.warn("Connect AP failed as wifi not enable!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_AP_FAILED, MSmartErrorCode.CODE_CONNECT_AP_WIFI_NOT_ENABLE, "Wifi not enable!");
                stage.owner.finishStep(m, ssidCheck);
            } else {
                Logger.warn("Connect AP failed as net id is -1!");
                // This error is built directly rather than through createError, with a null third
                // argument and no sub code.
                MSmartErrorMessage m = new MSmartErrorMessage(MSmartErrorCode.CODE_CONNECT_AP_FAILED, "Connect device AP failed!", null);
                stage.owner.finishStep(m, ssidCheck);
            }
        }
    }
}
