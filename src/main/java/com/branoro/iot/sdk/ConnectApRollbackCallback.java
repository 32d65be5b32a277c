/*
 * Rollback callback attached to the SsidCheck that ConnectApCallback passes to finishStep after a
 * failed AP connect. On completion it records the SSID the phone is on as the device SSID and
 * posts FIND_DEVICE_IN_AP, the same step a normal AP connect success posts. On error it ends the
 * step again through finishStep, using the same check. Both paths act only while the owner is in
 * STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectApRollbackCallback implements MSmartCallback {
    final ConnectApCallback apCallback;
    final ApConfigManager.SsidCheck timeoutTask;

    ConnectApRollbackCallback(ConnectApCallback callback, ApConfigManager.SsidCheck timeoutCheck) {
        apCallback = callback;
        timeoutTask = timeoutCheck;
    }

    @Override
    public final void onComplete() {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == apCallback.stage.owner.state)) {
            // Connection info can be null; then the configured deviceSsid stays as it was.
            WifiInfo wifiInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
            if (wifiInfo != null) {
                // Android reports SSIDs wrapped in double quotes, so the quotes are stripped here.
                // DeviceSsidMatcher compares this stored value with scanned device SSIDs, ignoring
                // case.
                apCallback.stage.owner.configParams.deviceSsid = StringUtils.stripQuotes(wifiInfo.getSSID());
            }
            ApConfigManager.StepInfo stepInfo = apCallback.stage.owner.new StepInfo(apCallback.stage.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_AP);
            apCallback.stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == apCallback.stage.owner.state)) {
            MSmartErrorMessage m = new MSmartErrorMessage(MSmartErrorCode.CODE_CONNECT_AP_FAILED, "Connect device AP failed!", null);
            // The error has no sub code, and the stored timeoutTask is passed so that finishStep
            // receives the same check as the first time.
            apCallback.stage.owner.finishStep(m, timeoutTask);
        }
    }
}
