/*
 * Handles connecting to the device during the router-connect flow. Success stores the channel and
 * posts SET_SECRET_KEY as the next step. Failure retries the current step or fails it with
 * CODE_CONNECT_DEVICE_FAILED. Each callback acts only while the manager's state is
 * STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class RouterDeviceConnectListener implements DeviceChannel.ConnectionListener {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ RouterDeviceConnectListener(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  public final void onConnected(DeviceChannel connection) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      Logger.info("Connect device success!");

      step.manager.connection = connection;
      // The listener is removed after the channel is stored, so later connection events on that
      // channel no longer reach this step.
      step.manager.connection.removeConnectionListener(this);

      final ApConfigManager.StepInfo message =
          step.manager.new StepInfo(
              step.manager.currentStep.step + 1,
              2,
              MSmartDeviceConfigStep.SET_SECRET_KEY);
      step.manager.messageHandler.sendMessage(message.toMessage());
    }
  }

  @Override
  public final void onConnectFailed(DeviceChannel connection, int reasonCode) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // Removal sits inside the state check, so in any other state the listener stays registered.
      connection.removeConnectionListener(this);

      if (step.manager.retryStep(step.manager.currentStep)) {
        Logger.debug("Connect device failed,retry it!");
        return;
      }

      // Reason -2 sets the sub code CODE_CONNECT_DEVICE_EXCEPTION; any other reason passes only
      // CODE_CONNECT_DEVICE_FAILED to the two-argument createError.
      if (-2 == reasonCode) {
        Logger.error("Connect device exception!");

        MSmartErrorMessage error =
            ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, MSmartErrorCode.CODE_CONNECT_DEVICE_EXCEPTION, "Device connect exception!");
        ApConfigManager.failStep(step.manager, error);
      } else {
        Logger.error("Connect device failed!");

        MSmartErrorMessage error = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, "Device connect failed!");
        ApConfigManager.failStep(step.manager, error);
      }
    }
  }

  @Override
  public final void onDisconnected(DeviceChannel connection) {}
}
