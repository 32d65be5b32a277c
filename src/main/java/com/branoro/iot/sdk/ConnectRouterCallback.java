/*
 * Result callback for the step that joins the phone to the home router. On success it stores the
 * router's BSSID in the config parameters and posts CONNECT_DEVICE_AP. On an error it builds an
 * SsidCheck on the router SSID, links a ConnectRouterRollbackCallback to it, and passes the check
 * to finishStep along with an error chosen by the code. Both handlers ignore results once the
 * owner has left STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectRouterCallback implements MSmartCallback {
    final ApConfigManager.MainHandler stage;

    ConnectRouterCallback(ApConfigManager.MainHandler mainHandler) {
        stage = mainHandler;
    }

    @Override
    public final void onComplete() {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            Logger.info("Connect router success");
            WifiInfo wifiInfo = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
            // getConnectionInfo can return null. In that case routerBssid keeps its earlier value,
            // and the flow still moves on.
            if (wifiInfo != null) {
                stage.owner.configParams.routerBssid = wifiInfo.getBSSID();
            }
            // The step after the router is the device AP, numbered as the current step plus one,
            // for example 1 to 2.
            ApConfigManager.StepInfo stepInfo = stage.owner.new StepInfo(stage.owner.currentStep.step + 1, 0, MSmartDeviceConfigStep.CONNECT_DEVICE_AP);
            stage.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage message) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stage.owner.state)) {
            // The check is built on routerSsid, the network this step was meant to join.
            ApConfigManager.SsidCheck ssidCheck = stage.owner.new SsidCheck(stage.owner.currentStep, stage.owner.configParams.routerSsid);
            ssidCheck.setCallback(new ConnectRouterRollbackCallback(this, ssidCheck));
            // Codes -4, -1 and -3 get the password, timeout and wifi-disabled sub codes. Any other
            // code, such as -2, gets the general router-failed error with a null third argument.
            if (-4 == message.getErrorCode()) {
                Logger.warn("Connect router failed as password wrong!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_PWD_WRONG, "Router password wrong!");
                stage.owner.finishStep(m, ssidCheck);
            } else if (-1 == message.getErrorCode()) {
                Logger.warn("Connect router timeout!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_TIMEOUT, "Connect router timeout!");
                stage.owner.finishStep(m, ssidCheck);
            } else if (-3 == message.getErrorCode()) {
                Logger.warn("Connect router failed as wifi not enable!");
                MSmartErrorMessage m = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_WIFI_NOT_ENABLE, "Wifi not enable!");
                stage.owner.finishStep(m, ssidCheck);
            } else {
                Logger.warn("Connect router failed as net id is -1!");
                MSmartErrorMessage m = new MSmartErrorMessage(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, "Connect router failed!", null);
                stage.owner.finishStep(m, ssidCheck);
            }
        }
    }
}
