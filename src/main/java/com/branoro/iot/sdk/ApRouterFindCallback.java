/*
 * Handles the outcome of searching for the configured device on the router network in the
 * access-point flow. On success it merges the found device's fields into the manager's deviceInfo
 * without replacing known values with placeholders, names the device, stores the router
 * credentials and posts ACTIVE_DEVICE as the next step. On error it retries the current step or
 * fails it with a timeout error. Both paths first unregister the device scanner, and neither
 * changes anything unless the state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApRouterFindCallback implements MSmartDataCallback {

    final ApConfigManager.ApStepHandler step;

    /*package*/ApRouterFindCallback(ApConfigManager.ApStepHandler handler) {
        this.step = handler;
    }

    @Override
    public final void onComplete(Object data) {
        final Device device = (Device) data;

        DeviceScanner.getInstance().unregister();

        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
            Logger.info("Find device in router or wan success");

            // A deviceId of "0" is ignored, so a known id is not replaced by it.
            if (!TextUtils.isEmpty(device.deviceId) && !device.deviceId.equals("0")) {
                step.manager.deviceInfo.deviceId = device.deviceId;
            }
            step.manager.deviceInfo.deviceSn = device.deviceSn;
            // Type and subtype are filled only while still empty and when the found value is not
            // the placeholder "0x00" or "0"; protocolVersion below is overwritten whenever
            // non-empty.
            if (TextUtils.isEmpty(step.manager.deviceInfo.deviceType) && !TextUtils.isEmpty(device.deviceType) && !device.deviceType.equalsIgnoreCase("0x00")) {
                step.manager.deviceInfo.setDeviceType(device.deviceType);
            }
            if (TextUtils.isEmpty(step.manager.deviceInfo.deviceSubtype) && !TextUtils.isEmpty(device.deviceSubtype) && !device.deviceSubtype.equals("0")) {
                step.manager.deviceInfo.deviceSubtype = device.deviceSubtype;
            }
            if (!TextUtils.isEmpty(device.protocolVersion)) {
                step.manager.deviceInfo.protocolVersion = device.protocolVersion;
            }
            // The SSID is replaced when unknown or ending in a masked suffix, compared in lower
            // case; for example "dev_XXXX" becomes the found SSID if that is non-empty.
            if (TextUtils.isEmpty(step.manager.deviceInfo.deviceSsid) || step.manager.deviceInfo.deviceSsid.toLowerCase().endsWith("xxxx")) {
                if (!TextUtils.isEmpty(device.deviceSsid)) {
                    step.manager.deviceInfo.deviceSsid = device.deviceSsid;
                }
            }

            // Runs after the SSID update, so a type still missing is parsed from the newest SSID
            // suffix.
            if (TextUtils.isEmpty(step.manager.deviceInfo.deviceType) || step.manager.deviceInfo.deviceType.equalsIgnoreCase("0x00")) {
                step.manager.deviceInfo.setDeviceType(StringUtils.parseSsidSuffix(step.manager.deviceInfo.deviceSsid));
            }
            // An app-supplied name wins; otherwise it is built from the type table's name (empty
            // when the type has no entry), the serial number and the SSID.
            if (TextUtils.isEmpty(step.manager.configParams.deviceName)) {
                DeviceTypeName typeName = DeviceTypeTable.findByType(step.manager.deviceInfo.deviceType);
                String deviceName = StringUtils.buildPrefixedId(typeName != null ? typeName.deviceTypeName : "",
                        step.manager.deviceInfo.deviceSn,
                        step.manager.deviceInfo.deviceSsid);

                step.manager.deviceInfo.deviceName = deviceName;
            } else {
                step.manager.deviceInfo.deviceName = step.manager.configParams.deviceName;
            }
            step.manager.deviceInfo.description = "";

            Logger.info(step.manager.deviceInfo.toString());

            DeviceManager.getInstance().putDeviceInfo(step.manager.configParams.routerSsid, step.manager.configParams.routerPassword);//传入用户所配网的路由器

            //register device
            final ApConfigManager.StepInfo message = step.manager.new StepInfo(step.manager.currentStep.step + 1, 0, MSmartDeviceConfigStep.ACTIVE_DEVICE);
            step.manager.messageHandler.sendMessage(message.toMessage());
        }
    }

    @Override
    public final void onError(MSmartErrorMessage error) {
        DeviceScanner.getInstance().unregister();
        ComponentInitializer.getInstance().getWifiController().stopScan();//终止wifi搜索

        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
            // When retryStep returns true the step is left to its retry and no error is raised.
            if (step.manager.retryStep(step.manager.currentStep)) {
                Logger.debug("Find device in router failed,retry it!");
                return;
            }

            Logger.info(ComponentInitializer.getInstance().getWifiController().getScanResults().size()+"----------");
            // The incoming error is discarded; once retries run out, any failure is reported as
            // CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT.
            error = ApConfigManager.createError(MSmartErrorCode.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!");
            ApConfigManager.failStep(step.manager, error);
        }
    }

}
