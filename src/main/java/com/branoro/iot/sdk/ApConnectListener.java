/*
 * One-shot connection listener that, whether the channel connects or fails, removes itself and
 * posts the prepared StepInfo message to the manager's handler, so the step sequence continues
 * either way. Only a successful connect stores the channel on the manager, and disconnects are
 * ignored.
 */
package com.branoro.iot.sdk;

final class ApConnectListener implements DeviceChannel.ConnectionListener {

    final ApConfigManager.ApStepHandler step;
    final ApConfigManager.StepInfo stepInfo;

    /*package*/ApConnectListener(ApConfigManager.ApStepHandler handler, ApConfigManager.StepInfo stepInfo) {
        this.step = handler;
        this.stepInfo = stepInfo;
    }

    @Override
    public final void onConnected(DeviceChannel connection) {
        step.manager.connection = connection;
        step.manager.connection.removeConnectionListener(this);

        step.manager.messageHandler.sendMessage(stepInfo.toMessage());
    }

    @Override
    public final void onConnectFailed(DeviceChannel connection, int connectMode) {
        connection.removeConnectionListener(this);

        step.manager.messageHandler.sendMessage(stepInfo.toMessage());
    }

    @Override
    public final void onDisconnected(DeviceChannel connection) {
    }
}
