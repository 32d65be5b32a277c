/*
 * Runnable, run on the cached thread pool, that has the registry parse a status payload into its
 * entry's state and logs when that succeeds.
 */
package com.branoro.iot.sdk;

final class StateUpdateTask implements Runnable {

  final DeviceDataListener listener;
  final DeviceChannelRegistry.DeviceEntry entry;
  final byte[] data;

  StateUpdateTask(DeviceDataListener listener, DeviceChannelRegistry.DeviceEntry entry, byte[] data) {
    this.listener = listener;
    this.entry = entry;
    this.data = data;
  }

  @Override
  public final void run() {
    if (listener.manager.updateDeviceStatus(entry.info.deviceSn, data)) {
      Logger.info("Device state update success!");
    }
  }
}
