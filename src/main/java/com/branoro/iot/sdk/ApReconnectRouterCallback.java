/*
 * Callback for the reconnect-to-router step of the AP configuration flow. Success and error end
 * the same way: if the manager state is still STEP_FIND_IN_ROUTER, a FIND_DEVICE_IN_ROUTER
 * StepInfo with the step index plus one goes to the manager's messageHandler. If the state has
 * moved on, the result is dropped.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApReconnectRouterCallback implements MSmartCallback {
    final ApConfigManager.ApStepHandler parent;

    ApReconnectRouterCallback(ApConfigManager.ApStepHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void onComplete() {
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == parent.manager.state) {
            Logger.info("Reconnect router success");
            // Logs how many scan results the Wi-Fi controller holds; it is diagnostic only.
            Logger.info(ComponentInitializer.getInstance().getWifiController().getScanResults().size() + "----22------");
            //重新连接路由器成功，进入下一个步骤，在局域网内查找设备
            ApConfigManager.StepInfo stepInfo = parent.manager.new StepInfo(parent.manager.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
            // With currentStep.step at 2, the queued StepInfo carries step 3.
            parent.manager.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage errorMessage) {
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == parent.manager.state) {
            //重新连接路由器失败，不影响，进入下一个步骤，在局域网内查找设备
            ApConfigManager.StepInfo stepInfo = parent.manager.new StepInfo(parent.manager.currentStep.step + 1, 2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
            parent.manager.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }
}
