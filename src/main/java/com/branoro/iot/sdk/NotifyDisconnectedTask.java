/*
 * Runnable that dispatchDisconnected queues per listener, calling onDisconnected with the channel
 * after it has been torn down.
 */
package com.branoro.iot.sdk;

final class NotifyDisconnectedTask
        implements Runnable {
  NotifyDisconnectedTask(DeviceChannel channel, DeviceChannel.ConnectionListener listener) {
    this.channel = channel;
    this.listener = listener;
  }

  final DeviceChannel.ConnectionListener listener;
  final DeviceChannel channel;

  @Override
  public final void run() {
    listener.onDisconnected(channel);
  }
}
