/*
 * Rollback callback for the WifiEnabledCheck made by EnableWifiCallback. Completion posts the next
 * step, and an error ends the step again with the same check. Neither handler tests the owner's
 * state.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class EnableWifiRollbackCallback implements MSmartCallback {
    final EnableWifiCallback enableCallback;
    final ApConfigManager.ConfigCheck enableCheck;

    EnableWifiRollbackCallback(EnableWifiCallback callback, ApConfigManager.ConfigCheck timeoutCheck) {
        enableCallback = callback;
        enableCheck = timeoutCheck;
    }

    @Override
    public final void onComplete() {
        // This posts CONNECT_ROUTER, whereas EnableWifiCallback's own success posts
        // CONNECT_DEVICE_AP, so the two routes out of enabling wifi lead to different steps.
        ApConfigManager.StepInfo stepInfo = enableCallback.stage.owner.new StepInfo(enableCallback.stage.owner.currentStep.step + 1, 0, MSmartDeviceConfigStep.CONNECT_ROUTER);
        enableCallback.stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_ENABLE_WIFI_FAILED, "Enable wifi timeout", null);
        // The same enable-wifi timeout error and the stored check are passed back to finishStep.
        enableCallback.stage.owner.finishStep(error, enableCheck);
    }
}
