package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Result of sending the router credentials to the device; success moves on to SWITCH_STA.
 */
final class WriteWifiConfigCallback extends ResponseCallback<ByteResult> {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ WriteWifiConfigCallback(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  protected final void onSuccess(TransportResult<ByteResult> result) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      Logger.info("Write wifi configuration success!");

      final ApConfigManager.StepInfo message =
          step.manager.new StepInfo(
              step.manager.currentStep.step + 1,
              0,
              MSmartDeviceConfigStep.SWITCH_STA);
      step.manager.handler3.sendMessage(message.toMessage());
    }
  }

  @Override
  protected final void onFailure(int code, String message) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // The device may drop the socket once it switches to the router, so -104 still leads to
      // SWITCH_STA.
      if (-104 == code) {
        Logger.debug("Write wifi configuration failed as socket disconnected,but should still run next step!");

        ApConfigManager.StepInfo switchStaStepMessage =
            step.manager.new StepInfo(
                step.manager.currentStep.step + 1,
                0,
                MSmartDeviceConfigStep.SWITCH_STA);
        step.manager.handler3.sendMessage(switchStaStepMessage.toMessage());

        return;
      }

      // Sub-codes under 14592: -102 gives 14594, -103 gives 14595, -100 gives 14593, and anything
      // else gives 14592.
      if (-102 == code) {
        Logger.error("Write wifi configuration timeout");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                14592,
                14594,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-103 == code) {
        Logger.error("Write wifi configuration failed as can not resolve response");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                14592,
                14595,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-100 == code) {
        Logger.error("Write wifi configuration failed as interrupted");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                14592,
                14593,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else {
        Logger.error("Write wifi configuration failed!");

        MSmartErrorMessage error =
            ApConfigManager.createError(14592, message);
        ApConfigManager.failStep(step.manager, error);
      }
    }
  }
}
