/*
 * Handles packets from device channels under the registry lock. For the two status commands it
 * sends the payload to upper layers as a running-status event and, on a cached thread pool, passes
 * the same bytes to the registry for parsing into the entry's state. Packets from unregistered SNs
 * and all other commands are dropped.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

final class DeviceDataListener implements DeviceChannel.DataListener {

  final DeviceChannelRegistry manager;

  DeviceDataListener(DeviceChannelRegistry manager) {
    this.manager = manager;
  }

  @Override
  public final void onDataReceived(DeviceChannel connection, Packet message) {
    synchronized (manager) {
      DeviceChannelRegistry.DeviceEntry entry = manager.entriesBySn.get(connection.deviceSn);
      if (null != entry) {
        // The command is read from the packet's sequence field.
        final short command = message.sequence;
        switch (command) {
          // Status reports (0x0040) and error status reports (0x0044) take the same path and event
          // code; only the task class and the event message differ.
          case 0x0040:
            byte[] status = message.payload;

            /* Notify upper-layer with status message. */
            Bundle data = new Bundle();
            data.putString("deviceID", entry.info.deviceId);
            data.putString("deviceSN", entry.info.deviceSn);
            data.putByteArray("data", status);

            StateUpdateTask updateTask = new StateUpdateTask(this, entry, status);
            // Parsing runs on another thread, so the remote status request is not made while this
            // listener holds the registry lock. The event is dispatched without waiting, so
            // receivers may see it before the state is updated.
            ThreadPools.getCachedThreadExecutor()
                .execute(updateTask);

            MSmartEvent statusEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT, "Device status data report", data);
            EventDispatcher.getInstance().dispatch(statusEvent);
            break;

          case 0x0044:
            byte[] errorStatus = message.payload;
            Bundle errorData = new Bundle();
            errorData.putString("deviceID", entry.info.deviceId);
            errorData.putString("deviceSN", entry.info.deviceSn);
            errorData.putByteArray("data", errorStatus);

            ErrorStateUpdateTask updateErrorStatusTask = new ErrorStateUpdateTask(this, entry, errorStatus);
            ThreadPools.getCachedThreadExecutor()
                .execute(updateErrorStatusTask);

            MSmartEvent errorStatusEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT, "Device error status data report", errorData);
            EventDispatcher.getInstance().dispatch(errorStatusEvent);
            break;

          default:
            Logger.debug("Others command not handled here!");
            break;
        }
      }
    }
  }
}
