/*
 * Handles the result of the CONNECT_DEVICE attempt. Success stores the channel as the run's
 * connection and schedules WRITE_DEVICE_ID; failure retries or fails the run. Events that arrive
 * after the run has left STEP_FIND_IN_ROUTER are ignored.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConnectCallback implements DeviceChannel.ConnectionListener {

    final ConfigStepHandler stepHandler;

    ConnectCallback(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    public final void onConnected(DeviceChannel channel) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            Logger.i("Connect device success!");

            // 更新设备通道
            stepHandler.task.connection = channel;
            // The listener is removed so that later events on this channel, such as reconnects
            // started by sendStep, do not run this step logic again.
            stepHandler.task.connection.removeConnectionListener(this);

            // 切换到下一步执行
            ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 2,
                    MSmartDeviceConfigStep.WRITE_DEVICE_ID);
            // The two retries given to WRITE_DEVICE_ID are spent on reconnects when the socket
            // drops.
            stepHandler.task.stepMessageHandler.sendMessage(step.toMessage());
        }
    }

    /**
     * Drops during later steps are handled where requests are sent and in the reply callbacks.
     */
    @Override
    public final void onDisconnected(DeviceChannel channel) {
    }

    @Override
    public final void onConnectFailed(DeviceChannel channel, int status) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            channel.removeConnectionListener(this);

            // CONNECT_DEVICE is created with zero retries, so this normally goes on to an error;
            // status -2 selects the exception sub-code.
            if (ApDeviceConfig.retryStep(stepHandler.task, stepHandler.task.currentStep)) {
                Logger.d("Connect device failed,retry it!");
            } else if (-2 == status) {
                Logger.w("Connect device exception!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, MSmartErrorCode.CODE_CONNECT_DEVICE_EXCEPTION, "Device connect exception!");
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else {
                Logger.w("Connect device failed!");

                MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, "Device connect failed!");
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            }
        }
    }
}
