/*
 * Registers the device found in the router-connect flow. It synchronously dispatches a bind event
 * that carries the manager's deviceInfo, plus familyID and tsn when non-empty, then completes the
 * configuration or fails the step. Nothing runs unless the manager's state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

final class BindDeviceRunnable implements Runnable {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ BindDeviceRunnable(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  public final void run() {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      final MSmartEvent event =
          new MSmartEvent(16386, "Bind Device");

      final Bundle extraData = new Bundle();
      extraData.putSerializable("device", step.manager.deviceInfo);
      if (!TextUtils.isEmpty(step.manager.configParams.familyId)) {
        extraData.putString("familyID", step.manager.configParams.familyId);
      }
      if (!TextUtils.isEmpty(step.manager.configParams.tsn)) {
        extraData.putString("tsn", step.manager.configParams.tsn);
      }
      event.setExtraData(extraData);

      final MSmartErrorMessage error =
          EventDispatcher.getInstance().dispatch(event);

      // Checked again because the volatile state may change while dispatch blocks; a configuration
      // that has left this state is neither completed nor failed here.
      if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
        if (error == null || error.getErrorCode() == 0) {
          // Success is a null result or error code 0; a non-null device in the extras replaces
          // deviceId, even when that id is null.
          if (error != null && error.getExtras() != null && error.getExtras().containsKey("device")) {
                Device device = (Device) error.getExtras().getSerializable("device");
                if (device != null) {
                    step.manager.deviceInfo.deviceId = device.deviceId;
                }
            }
          //router complete
          step.manager.completeConfig();
        } else {
          ApConfigManager.failStep(step.manager, error);
        }
      }
    }
  }
}
