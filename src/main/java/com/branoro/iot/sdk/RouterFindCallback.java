/*
 * Handles the search for the configured device on the router network in the router-connect flow.
 * On success it merges the found device into the manager's deviceInfo, names it, hands the router
 * SSID and password to DeviceManager and posts ACTIVE_DEVICE. On error it retries or fails with a
 * timeout error. The scanner is unregistered first in both paths, and nothing else happens unless
 * the state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class RouterFindCallback implements MSmartDataCallback {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ RouterFindCallback(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  public final void onComplete(Object data) {
    final Device device = (Device) data;

    DeviceScanner.getInstance().unregister();

    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      Logger.info("Find device in router or wan success");

      // Any non-empty deviceId is taken, including "0"; deviceSn is copied even when null.
      if (!TextUtils.isEmpty(device.deviceId)) {
        step.manager.deviceInfo.deviceId =
            device.deviceId;
      }
      step.manager.deviceInfo.deviceSn = device.deviceSn;

      // Type and subtype fill only empty fields and skip the placeholders "0x00" and "0", so an
      // already known value survives; the SSID, and a type still missing after this, are left
      // unchanged.
      if (TextUtils.isEmpty(step.manager.deviceInfo.deviceType)
          && !TextUtils.isEmpty(device.deviceType)
          && !device.deviceType.equalsIgnoreCase("0x00")) {
        step.manager.deviceInfo.setDeviceType(device.deviceType);
      }

      if (TextUtils.isEmpty(step.manager.deviceInfo.deviceSubtype)
          && !TextUtils.isEmpty(device.deviceSubtype)
          && !device.deviceSubtype.equals("0")) {
        step.manager.deviceInfo.deviceSubtype = device.deviceSubtype;
      }
      if (!TextUtils.isEmpty(device.protocolVersion)) {
        step.manager.deviceInfo.protocolVersion = device.protocolVersion;
      }

      // A name from the app is kept; otherwise it is built from the type table's name for the
      // current type (empty if there is no entry), the serial number and the SSID.
      if (TextUtils.isEmpty(step.manager.configParams.deviceName)) {
        DeviceTypeName typeName =
            DeviceTypeTable.findByType(step.manager.deviceInfo.deviceType);

        String deviceName =
            StringUtils.buildPrefixedId(
                typeName != null ? typeName.deviceTypeName : "",
                step.manager.deviceInfo.deviceSn,
                step.manager.deviceInfo.deviceSsid);

        step.manager.deviceInfo.deviceName = deviceName;
      } else {
        step.manager.deviceInfo.deviceName = step.manager.configParams.deviceName;
      }

      DeviceManager.getInstance()
          .putDeviceInfo(step.manager.configParams.routerSsid, step.manager.configParams.routerPassword);
      step.manager.deviceInfo.description = "";

      //register device
      final ApConfigManager.StepInfo message =
          step.manager.new StepInfo(
              step.manager.currentStep.step + 1,
              0,
              MSmartDeviceConfigStep.ACTIVE_DEVICE);
      step.manager.messageHandler.sendMessage(message.toMessage());
    }
  }

  @Override
  public final void onError(MSmartErrorMessage error) {
    DeviceScanner.getInstance().unregister();

    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // Final failure after retries are exhausted becomes CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT.
      if (step.manager.retryStep(step.manager.currentStep)) {
        Logger.debug("Find device in router failed,retry it!");
        return;
      }

      // The incoming error is replaced, so callers see only the timeout code.
      error =
          ApConfigManager.createError(MSmartErrorCode.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!");
      ApConfigManager.failStep(step.manager, error);
    }
  }
}
