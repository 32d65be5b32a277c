/*
 * Handles the device's reply to secret verification in the router-connect flow. A result value of
 * 2 fails the step with error 15616, and any other value moves on to WRITE_DEVICE_ID. Transport
 * failures either jump ahead to SWITCH_STA or fail with parent code 15616 and a sub code chosen
 * from the failure code. Nothing happens unless the state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class RouterVerifySecretCallback extends ResponseCallback<SecondByteResult> {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ RouterVerifySecretCallback(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  protected final void onSuccess(TransportResult<SecondByteResult> result) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // Only the value 2 is a rejection; every other value, 0 included, counts as success.
      if (result.getValue().value == 2) {
        Logger.info("Verify secret failed!");

        final MSmartErrorMessage error =
            new MSmartErrorMessage(15616, "Verify secret failed", null);
        ApConfigManager.failStep(step.manager, error);
      } else {
        Logger.info("Verify secret success!");

        final ApConfigManager.StepInfo message =
            step.manager.new StepInfo(
                step.manager.currentStep.step + 1,
                0,
                MSmartDeviceConfigStep.WRITE_DEVICE_ID);
        step.manager.messageHandler.sendMessage(message.toMessage());
      }
    }
  }

  @Override
  protected final void onFailure(int code, String message) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // Code -104 is not treated as an error: it posts SWITCH_STA, skipping WRITE_DEVICE_ID, and
      // returns before the failure mapping.
      if (-104 == code) {
        Logger.debug("Verify secret failed as socket disconnected,but should still run next step!");

        ApConfigManager.StepInfo switchStaStepMessage =
            step.manager.new StepInfo(
                step.manager.currentStep.step + 1,
                0,
                MSmartDeviceConfigStep.SWITCH_STA);
        step.manager.messageHandler.sendMessage(switchStaStepMessage.toMessage());

        return;
      }

      // Failure codes map to sub codes: -102 to 15618, -103 to 15619, -100 to 15617; any other
      // code goes through the two-argument createError with 15616, and every branch keeps the
      // transport message.
      if (-102 == code) {
        Logger.error("Verify secret timeout");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                15616, 15618, message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-103 == code) {
        Logger.error("Verify secret failed as can not resolve response");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                15616, 15619, message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-100 == code) {
        Logger.error("Verify secret failed as interrupted");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                15616, 15617, message);
        ApConfigManager.failStep(step.manager, error);

      } else {
        Logger.error("Verify secret failed!");

        MSmartErrorMessage error = ApConfigManager.createError(15616, message);
        ApConfigManager.failStep(step.manager, error);
      }
    }
  }
}
