/*
 * Reacts to each scan result for a registered device by attaching a channel to it, refreshing its
 * token, its ID mapping and its SSID, and connecting if needed. It holds the registry's lock
 * throughout, so it cannot interleave with the registry's synchronized methods or the other
 * channel listeners.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

/** Device broadcast message subscriber. */

final class DeviceBroadcastListener implements DeviceScanner.ScanListener {

  final DeviceChannelRegistry manager;

  DeviceBroadcastListener(DeviceChannelRegistry manager) {
    this.manager = manager;
  }

  @Override
  public final void onScanResult(DeviceScanResult result) {
    synchronized (manager) {
      Logger.info("Connect device when receive device broadcast...............");
      DeviceChannelRegistry.DeviceEntry entry = manager.entriesBySn.get(result.deviceSN);
      // Broadcasts from unregistered SNs are ignored, as is every broadcast while device
      // configuration is waiting or running.
      if (entry != null && ! DeviceConfigManager.getInstance().isWaiting()
          && ! DeviceConfigManager.getInstance().isRunning()) {
        DeviceChannel connection = entry.connection;
        // The channel is created on the first broadcast and uses the registry's shared data and
        // connection listeners.
        if (connection == null) {
          connection = new DeviceChannel(result.deviceSN, result.deviceIP);
          entry.connection = connection;
          connection.addDataListener(manager.dataListener);
          connection.addConnectionListener(manager.connectListener);
        }

        if (! result.deviceID.equals(connection.token)) {
          connection.setToken(result.deviceID);

          // "0" never enters the ID-to-SN map, which matches the rule in putDevice.
          if (! result.deviceID.equals("0")) {
            manager.snByDeviceId.put(result.deviceID, entry.info.deviceSn);
          }
        }

        // Update SSID if it changes.
        if (! TextUtils.isEmpty(result.deviceSSID) && ! result.deviceSSID.equalsIgnoreCase(entry.info.deviceSsid)) {
          // An empty SSID in the broadcast never overwrites the stored one, and a change of case
          // alone is not written.
          entry.info.deviceSsid = result.deviceSSID;
          DeviceTable.updateDevice(entry.info);
        }

        // Try to connect.
        if (! connection.isConnected()) {
          // An already connected channel is left as it is, so repeated broadcasts do not
          // reconnect.
          connection.connect(result.deviceIP, result.devicePort);
        }
      }
    }
  }
}
