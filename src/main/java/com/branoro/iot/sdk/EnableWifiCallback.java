/*
 * Result callback for turning on wifi. Success posts CONNECT_DEVICE_AP. An error builds a
 * WifiEnabledCheck on the current step, links an EnableWifiRollbackCallback to it, and passes the
 * check with a timeout error to finishStep. Both paths act only in STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class EnableWifiCallback implements MSmartCallback {
    final ApConfigManager.MainHandler stage;

    EnableWifiCallback(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final void onComplete() {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            Logger.info("Enable wifi success");
            ApConfigManager.StepInfo stepInfo = stage.owner.new StepInfo(stage.owner.currentStep.step + 1, 0, MSmartDeviceConfigStep.CONNECT_DEVICE_AP);
            stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            Logger.info("Enable wifi failed: " + message);
            // Every error is reported as an enable-wifi timeout. The incoming message is only
            // logged.
            MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_ENABLE_WIFI_FAILED, "Enable wifi timeout", null);
            ApConfigManager.ConfigCheck enableCheck = new WifiEnabledCheck(this, stage.owner.currentStep);
            enableCheck.setCallback(new EnableWifiRollbackCallback(this, enableCheck));
            stage.owner.finishStep(error, enableCheck);
        }
    }
}
