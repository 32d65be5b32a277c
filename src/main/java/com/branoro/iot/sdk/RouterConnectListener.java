/*
 * One-shot connection listener for the router-connect flow. On connect it stores the channel on
 * the manager, and on failure it stores nothing. In both cases it removes itself and posts the
 * StepInfo message it was built with, so the sequence continues either way; disconnects are
 * ignored.
 */
package com.branoro.iot.sdk;

final class RouterConnectListener implements DeviceChannel.ConnectionListener {

  final ApConfigManager.ConnectStepHandler step;
  final ApConfigManager.StepInfo message;

  /*package*/ RouterConnectListener(ApConfigManager.ConnectStepHandler handler, ApConfigManager.StepInfo message) {
    this.step = handler;
    this.message = message;
  }

  @Override
  public final void onConnected(DeviceChannel connection) {
    step.manager.connection = connection;
    step.manager.connection.removeConnectionListener(this);

    step.manager.messageHandler.sendMessage(message.toMessage());
  }

  @Override
  public final void onConnectFailed(DeviceChannel connection, int connectMode) {
    connection.removeConnectionListener(this);

    step.manager.messageHandler.sendMessage(message.toMessage());
  }

  @Override
  public final void onDisconnected(DeviceChannel connection) {}
}
