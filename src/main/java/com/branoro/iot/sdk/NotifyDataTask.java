/*
 * Runnable that delivers one received Packet to one DataListener by calling onDataReceived with
 * the channel when an executor runs it.
 */
package com.branoro.iot.sdk;

final class NotifyDataTask
        implements Runnable {
  NotifyDataTask(DeviceChannel channel, DeviceChannel.DataListener listener, Packet packet) {
    this.channel = channel;
    this.listener = listener;
    this.packet =packet;
  }

  final DeviceChannel.DataListener listener;
  final DeviceChannel channel;
  final Packet packet;

  @Override
  public final void run() {
    listener.onDataReceived(channel, packet);
  }
}
