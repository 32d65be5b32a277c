/*
 * Connection listener for the device-connect step of the AP configuration flow. It reacts only
 * while the owner's state is STEP_FIND_IN_ROUTER, so connect events that arrive after the flow has
 * moved on or ended are ignored. On a connection it stores the channel on the owner, detaches
 * itself and posts WRITE_DEVICE_ID through the owner's message handler. On a failure it detaches
 * from the failed channel and then either leaves the step to retryStep or ends it with failStep.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ApDeviceConnectListener implements DeviceChannel.ConnectionListener {
    final ApConfigManager.ApStepHandler task;

    ApDeviceConnectListener(ApConfigManager.ApStepHandler stepHandler) {
        task = stepHandler;
    }

    @Override
    public final void onConnected(DeviceChannel connection) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            Logger.info("Connect device success!");
            task.owner.connection = connection;
            // The listener removes itself right after the channel is saved, so a later callback on
            // the same channel cannot post the next step a second time.
            task.owner.connection.removeConnectionListener(this);
            // The next step is numbered as the current one plus one, so step 4 is followed by step
            // 5.
            ApConfigManager.StepInfo stepInfo = task.owner.new StepInfo(task.owner.currentStep.step + 1, 2, MSmartDeviceConfigStep.WRITE_DEVICE_ID);
            task.owner.messageHandler.sendMessage(stepInfo.toMessage());
        }
    }

    @Override
    public final void onConnectFailed(DeviceChannel connection, int errorCode) {
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.owner.state)) {
            connection.removeConnectionListener(this);
            // If retryStep returns true, only a debug line is logged here. The error branches run
            // only when it returns false.
            if (task.owner.retryStep(task.owner.currentStep)) {
                Logger.debug("Connect device failed,retry it!");
            } else if (-2 == errorCode) {
                Logger.warn("Connect device exception!");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, MSmartErrorCode.CODE_CONNECT_DEVICE_EXCEPTION, "Device connect exception!");
                task.owner.failStep(errorMessage);
            } else {
                Logger.warn("Connect device failed!");
                MSmartErrorMessage errorMessage = ApConfigManager.createError(MSmartErrorCode.CODE_CONNECT_DEVICE_FAILED, "Device connect failed!");
                task.owner.failStep(errorMessage);
            }
        }
    }

    @Override
    public final void onDisconnected(DeviceChannel connection) {

    }
}
