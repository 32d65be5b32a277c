/*
 * Runnable that DeviceChannel queues per listener to deliver one onConnectFailed call carrying the
 * captured channel and error code.
 */
package com.branoro.iot.sdk;

final class NotifyConnectFailedTask
        implements Runnable {
  NotifyConnectFailedTask(DeviceChannel channel, DeviceChannel.ConnectionListener listener, int errorCode) {
    this.channel = channel;
    this.listener = listener;
    this.errorCode = errorCode;
  }

  final DeviceChannel.ConnectionListener listener;
  final int errorCode;
  final DeviceChannel channel;

  @Override
  public final void run() {
    listener.onConnectFailed(channel, errorCode);
  }
}
