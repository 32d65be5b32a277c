package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Listens for the first connection to the device and moves on to WRITE_DEVICE_ID.
 */
final class ConnectCallback implements DeviceChannel.ConnectionListener {

    final ConfigStepHandler stepHandler;

    ConnectCallback(ConfigStepHandler stepHandler) {
        this.stepHandler = stepHandler;
    }

    @Override
    public final void onConnected(DeviceChannel listener) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            Logger.i("Connect device success!");

            // 更新设备通道
            stepHandler.task.connection = listener;
            // Detached so later reconnects through sendStep do not trigger this step change again.
            stepHandler.task.connection.removeConnectionListener(this);

            // 切换到下一步执行
            ApDeviceConfig.ConfigStep step = stepHandler.task.new ConfigStep(stepHandler.task.currentStep.stepIndex + 1, 2,
                    MSmartDeviceConfigStep.WRITE_DEVICE_ID);
            stepHandler.task.handler2.sendMessage(step.toMessage());
        }
    }

    @Override
    public final void onDisconnected(DeviceChannel socket) {
    }

    @Override
    public final void onConnectFailed(DeviceChannel socket, int status) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == stepHandler.task.state)) {
            // Detached before retrying so a resent CONNECT_DEVICE, which opens a new channel, does
            // not leave this listener on the old one.
            socket.removeConnectionListener(this);

            if (ApDeviceConfig.retryStep(stepHandler.task, stepHandler.task.currentStep)) {
                Logger.d("Connect device failed,retry it!");
            } else if (-2 == status) {
                Logger.w("Connect device exception!");

                MSmartErrorMessage error = ApDeviceConfig.createError(13568, 13569, "Device connect exception!");
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            } else {
                Logger.w("Connect device failed!");

                MSmartErrorMessage error = ApDeviceConfig.createError(13568, "Device connect failed!");
                ApDeviceConfig.notifyFailure(stepHandler.task, error);
            }
        }
    }
}
