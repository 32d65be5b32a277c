package com.branoro.iot.sdk;

/**
 * Waits for one connection attempt and then posts the step message whether it succeeded or failed.
 */
final class ConnectionCallback implements DeviceChannel.ConnectionListener {

    final ApDeviceConfig.ConfigStep step;

    final ConfigStepHandler handler;

    ConnectionCallback(ConfigStepHandler task1, ApDeviceConfig.ConfigStep step1) {
        this.handler = task1;
        this.step = step1;
    }

    @Override
    public void onConnected(DeviceChannel channel) {
        handler.task.connection = channel;
        // The listener removes itself so later connection events do not repost the step.
        handler.task.connection.removeConnectionListener(this);
        handler.task.handler2.sendMessage(step.toMessage());
    }

    @Override
    public void onConnectFailed(DeviceChannel channel, int code) {
        channel.removeConnectionListener(this);
        handler.task.handler2.sendMessage(step.toMessage());
    }

    @Override
    public void onDisconnected(DeviceChannel channel) {
    }

}
