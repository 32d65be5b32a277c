/*
 * Handles the device's reply to the Wi-Fi configuration write in the router-connect flow. Success,
 * and also failure code -104, post SWITCH_STA as the next step. Other failures fail the step with
 * parent code CODE_WRITE_WIFI_CFG_FAILED and carry the transport message. Nothing is done unless
 * the manager's state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class WriteWifiConfigCallback extends ResponseCallback<ByteResult> {

  final ApConfigManager.ConnectStepHandler step;

  /*package*/ WriteWifiConfigCallback(ApConfigManager.ConnectStepHandler handler) {
    this.step = handler;
  }

  @Override
  protected final void onSuccess(TransportResult<ByteResult> result) {
    // The reply's ByteResult value is not inspected, so any delivered response counts as success.
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      Logger.info("Write wifi configuration success!");

      final ApConfigManager.StepInfo message =
          step.manager.new StepInfo(
              step.manager.currentStep.step + 1,
              0,
              MSmartDeviceConfigStep.SWITCH_STA);
      // The new step number is one past the current one; for example, current step 4 posts step 5.
      step.manager.messageHandler.sendMessage(message.toMessage());
    }
  }

  @Override
  protected final void onFailure(int code, String message) {
    if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
      // -104 is handled first and returns, so it never reaches the error mapping below, and the
      // sequence continues exactly as after a success.
      if (-104 == code) {
        Logger.debug("Write wifi configuration failed as socket disconnected,but should still run next step!");

        ApConfigManager.StepInfo switchStaStepMessage =
            step.manager.new StepInfo(
                step.manager.currentStep.step + 1,
                0,
                MSmartDeviceConfigStep.SWITCH_STA);
        step.manager.messageHandler.sendMessage(switchStaStepMessage.toMessage());

        return;
      }

      // Sub-codes under CODE_WRITE_WIFI_CFG_FAILED: -102 gives the timeout code, -103 the resolve
      // code, -100 the interrupt code, and anything else CODE_WRITE_WIFI_CFG_FAILED itself.
      if (-102 == code) {
        Logger.error("Write wifi configuration timeout");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED,
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_TIMEOUT,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-103 == code) {
        Logger.error("Write wifi configuration failed as can not resolve response");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED,
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_RESOLVE_FAILED,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else if (-100 == code) {
        Logger.error("Write wifi configuration failed as interrupted");

        MSmartErrorMessage error =
            ApConfigManager.createError(
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED,
                MSmartErrorCode.CODE_WRITE_WIFI_CFG_INTERRUPT,
                message);
        ApConfigManager.failStep(step.manager, error);

      } else {
        Logger.error("Write wifi configuration failed!");

        MSmartErrorMessage error =
            ApConfigManager.createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, message);
        ApConfigManager.failStep(step.manager, error);
      }
    }
  }
}
