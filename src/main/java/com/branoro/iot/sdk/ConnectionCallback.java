/*
 * Listens for a DeviceChannel connection on behalf of an AP configuration step. Whether the
 * connect succeeds or fails, it removes itself as listener and posts the step's message to the
 * task's stepMessageHandler, so the step sequence resumes.
 */
package com.branoro.iot.sdk;

final class ConnectionCallback implements DeviceChannel.ConnectionListener {

    final ApDeviceConfig.ConfigStep step;

    final ConfigStepHandler handler;

    ConnectionCallback(ConfigStepHandler handler, ApDeviceConfig.ConfigStep step) {
        this.handler = handler;
        this.step = step;
    }

    @Override
    public void onConnected(DeviceChannel channel) {
        // Only a successful connect stores the channel on the task; a failed one leaves
        // task.connection unchanged.
        handler.task.connection = channel;
        handler.task.connection.removeConnectionListener(this);
        handler.task.stepMessageHandler.sendMessage(step.toMessage());
    }

    @Override
    public void onConnectFailed(DeviceChannel channel, int code) {
        channel.removeConnectionListener(this);
        handler.task.stepMessageHandler.sendMessage(step.toMessage());
    }

    @Override
    public void onDisconnected(DeviceChannel channel) {
    }

}
