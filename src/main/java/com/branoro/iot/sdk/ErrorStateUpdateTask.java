/*
 * Runnable that asks the registry to parse an error-status payload for its entry's SN and logs
 * when that succeeds; a failure is silent.
 */
package com.branoro.iot.sdk;

final class ErrorStateUpdateTask implements Runnable {

  final DeviceDataListener listener;
  final DeviceChannelRegistry.DeviceEntry entry;
  final byte[] data;

  ErrorStateUpdateTask(DeviceDataListener listener, DeviceChannelRegistry.DeviceEntry entry, byte[] data) {
    this.listener = listener;
    this.entry = entry;
    this.data = data;
  }

  @Override
  public final void run() {
    boolean result = listener.manager.updateDeviceStatus(entry.info.deviceSn, data);
    if (result) {
      Logger.info("Device state update success!");
    }
  }
}
