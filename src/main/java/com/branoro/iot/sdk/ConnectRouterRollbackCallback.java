/*
 * Rollback callback for the SsidCheck that ConnectRouterCallback sets up after a failed router
 * connect. Its onComplete repeats the success path: it records the BSSID and posts
 * CONNECT_DEVICE_AP. Its onError reports a plain router-failed error through finishStep with the
 * same check. Neither handler tests the owner's state before acting.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectRouterRollbackCallback implements MSmartCallback {
    final ConnectRouterCallback routerCallback;
    final ApConfigManager.SsidCheck timeoutTask;

    ConnectRouterRollbackCallback(ConnectRouterCallback callback, ApConfigManager.SsidCheck timeoutCheck) {
        routerCallback = callback;
        timeoutTask = timeoutCheck;
    }

    @Override
    public final void onComplete() {
        // The phone is on the router after all, so its BSSID is recorded as on a plain success and
        // the flow goes on to the device AP step.
        WifiInfo wifiInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
        if (wifiInfo != null) {
            routerCallback.stage.owner.configParams.routerBssid = wifiInfo.getBSSID();
        }
        // The posted step is CONNECT_DEVICE_AP, numbered as the current step plus one, the same as
        // ConnectRouterCallback.onComplete posts.
        ApConfigManager.StepInfo stepInfo = routerCallback.stage.owner.new StepInfo(routerCallback.stage.owner.currentStep.step + 1, 0, MSmartDeviceConfigStep.CONNECT_DEVICE_AP);
        routerCallback.stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        // The general router-failed error is used here whatever the incoming message says, with no
        // sub code.
        MSmartErrorMessage m = new MSmartErrorMessage(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, "Connect router failed!", null);
        routerCallback.stage.owner.finishStep(m, timeoutTask);
    }
}
