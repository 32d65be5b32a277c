/*
 * Tracks LAN connection state for registered devices. On connect or disconnect it sets the stored
 * device's lanOnline flag, persists it and, unless events are suppressed through wanOnline,
 * dispatches an online-status event with the device ID, SN and isOnline. A failed connect only
 * clears and persists lanOnline when it was set, and it sends no event. Every callback holds the
 * registry's lock while it reads the entry map.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

/** Device connection state subscriber. */

final class DeviceConnectListener implements DeviceChannel.ConnectionListener {

  final DeviceChannelRegistry manager;

  DeviceConnectListener(DeviceChannelRegistry manager) {
    this.manager = manager;
  }

  @Override
  public final void onConnected(DeviceChannel connection) {
    synchronized (manager) {
      Logger.info("Device connect: " + connection.token + "  sn:" + connection.deviceSn + "  ip: " + connection.host);
      // Channels whose SN is no longer in the registry are ignored.
      DeviceChannelRegistry.DeviceEntry entry = manager.entriesBySn.get(connection.deviceSn);
      if (null != entry) {

        /* Update device online status. */
        entry.info.lanOnline = true;
        // The flag is persisted before the event goes out, so a handler that reads the table sees
        // the new state.
        DeviceTable.updateDevice(entry.info);

        // Send online event to upper-layer unless events are suppressed for this device.
        if (! entry.info.wanOnline) {
          Bundle data = new Bundle();
          data.putString("deviceID", entry.info.deviceId);
          data.putString("deviceSN", entry.info.deviceSn);
          data.putBoolean("isOnline", true);
          // Online and offline reports share one event code; receivers tell them apart by the
          // isOnline boolean in the bundle.
          MSmartEvent event = new MSmartEvent(MSmartEventCode.EVENT_CODE_DEVICE_ONLINE_STATUS_REPORT, "Device online", data);
          EventDispatcher.getInstance()
              .dispatch(event);
        }
      }
    }
  }

  @Override
  public final void onConnectFailed(DeviceChannel connection, int error) {
    synchronized (manager) {
      Logger.info("Device connect: " + connection.token + "  sn:" + connection.deviceSn + "  errorCode: " + error);
      DeviceChannelRegistry.DeviceEntry entry = manager.entriesBySn.get(connection.deviceSn);
      if (null != entry) {
        // Skipping the write when the flag is already false avoids a table update on each repeated
        // failure.
        if (entry.info.lanOnline) {

          /* Update device online status. */
          entry.info.lanOnline = false;
          DeviceTable.updateDevice(entry.info);
        }
      }
    }
  }

  @Override
  public final void onDisconnected(DeviceChannel connection) {
    synchronized (manager) {
      Logger.info("Device disconnect: " + connection.token + "  sn:" + connection.deviceSn + "  ip: " + connection.host);
      DeviceChannelRegistry.DeviceEntry entry = manager.entriesBySn.get(connection.deviceSn);
      if (null != entry) {

        /* Update device online status. */
        entry.info.lanOnline = false;
        // Unlike a failed connect, a disconnect always persists the flag and may send an event,
        // even if the device was already offline.
        DeviceTable.updateDevice(entry.info);

        // Send offline event to upper-layer unless events are suppressed for this device.
        if (! entry.info.wanOnline) {
          Bundle data = new Bundle();
          data.putString("deviceID", entry.info.deviceId);
          data.putString("deviceSN", entry.info.deviceSn);
          data.putBoolean("isOnline", false);
          MSmartEvent event = new MSmartEvent(MSmartEventCode.EVENT_CODE_DEVICE_ONLINE_STATUS_REPORT, "Device offline", data);
          EventDispatcher.getInstance()
              .dispatch(event);
        }
      }
    }
  }
}
