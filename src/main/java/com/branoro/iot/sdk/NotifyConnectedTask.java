/*
 * Runnable that DeviceChannel queues per listener after a successful connect, calling that
 * listener's onConnected with the channel.
 */
package com.branoro.iot.sdk;

final class NotifyConnectedTask
        implements Runnable {
  NotifyConnectedTask(DeviceChannel channel, DeviceChannel.ConnectionListener listener) {
    this.channel = channel;
    this.listener = listener;
  }

  final DeviceChannel.ConnectionListener listener;
  final DeviceChannel channel;

  @Override
  public final void run() {
    listener.onConnected(channel);
  }
}
