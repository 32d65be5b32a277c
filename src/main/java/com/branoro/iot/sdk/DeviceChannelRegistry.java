/*
 * Keeps an in-memory registry of known devices keyed by SN, with a second map from device ID to
 * SN; each entry holds the stored device record, its LAN channel and its last parsed state. start
 * clears both maps and starts the scanner with a broadcast listener that creates and connects
 * channels. The connection and data listeners update online flags and status through this object
 * and lock on it. stop detaches the listener, stops the scanner and disconnects and removes every
 * device.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.business.MSmartDeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DeviceChannelRegistry {

  /**
   * Created eagerly when the class loads; getInstance always returns this one instance.
   */
  private static final DeviceChannelRegistry instance = new DeviceChannelRegistry();

  /**
   * Maps device ID to device SN.
   */
  final Map<String, String> snByDeviceId = new HashMap<>();

  /** Maps device SN to its registry entry. */
  final Map<String, DeviceEntry> entriesBySn = new HashMap<>();

  /**
   * Every channel shares these listener objects, which lets removeDevice detach them by reference.
   */
  final DeviceChannel.ConnectionListener connectListener = new DeviceConnectListener(this);
  final DeviceChannel.DataListener dataListener = new DeviceDataListener(this);
  private final DeviceScanner.ScanListener broadcastListener = new DeviceBroadcastListener(this);

  private DeviceChannelRegistry() {
  }

  public static DeviceChannelRegistry getInstance() {
    return instance;
  }

  DeviceTable deviceStorage = DatabaseManager.getInstance()
      .getDeviceTable();

  /**
   * Because the maps are cleared first, devices must be put again after each start.
   */
  public synchronized void start() {
    this.snByDeviceId.clear();
    this.entriesBySn.clear();
    DeviceScanner.getInstance()
        .addListener(broadcastListener);
    DeviceScanner.getInstance()
        .start();
  }

  public synchronized void stop() {
    DeviceScanner.getInstance()
        .removeListener(broadcastListener);
    DeviceScanner.getInstance()
        .stop();
    removeAllDevices();
  }

  /**
   * Put a new device to the registry.
   */
  public synchronized void putDevice(Device device) {
    DeviceEntry entry = entriesBySn.get(device.deviceSn);
    if (entry == null) {
      entry = new DeviceEntry();
      entriesBySn.put(device.deviceSn, entry);
    }

    entry.info = device;
    // An ID equal, ignoring case, to StringUtils.buildDeviceId(null, null), or exactly "0", is not
    // mapped, so getDeviceById cannot find that device while getDeviceBySn still can.
    if (!StringUtils.buildDeviceId(null, null).equalsIgnoreCase(device.deviceId)
        && !device.deviceId.equals("0")) {
      snByDeviceId.put(device.deviceId, device.deviceSn);
    }
  }

  public synchronized Device getDeviceById(String deviceId) {
    String deviceSn = snByDeviceId.get(deviceId);
    // An unmapped ID gives null.
    if (!TextUtils.isEmpty(deviceSn)) {
      return getDeviceBySn(deviceSn);
    }
    return null;
  }

  public synchronized Device getDeviceBySn(String sn) {
    DeviceEntry entry = entriesBySn.get(sn);
    if (entry != null) {
      return entry.info;
    }
    return null;
  }

  /** Remove and disconnect the given device from the registry. */
  public synchronized void removeDevice(String deviceSn) {
    // Removing an unknown SN does nothing.
    DeviceEntry entry = entriesBySn.get(deviceSn);
    if (entry != null) {
      if (null != entry.connection) {
        entry.connection.removeDataListener(dataListener);
        entry.connection.removeConnectionListener(connectListener);
        entry.connection.disconnect();
      }
      entriesBySn.remove(deviceSn);

      // Matching IDs are collected first and removed afterwards, because removing from the map
      // while iterating its key set would throw ConcurrentModificationException.
      List<String> removeIds = new ArrayList<>();
      for (String deviceId : snByDeviceId.keySet()) {
        String sn = snByDeviceId.get(deviceId);
        // SNs are compared ignoring case, so IDs mapped to a differently cased SN are removed too.
        if (sn.equalsIgnoreCase(deviceSn)) {
          removeIds.add(deviceId);
        }
      }

      for (String id : removeIds) {
        snByDeviceId.remove(id);
      }
      removeIds.clear();
    }
  }

  /** Clear the registry, remove all devices. */
  private synchronized void removeAllDevices() {
    // The keys are copied because removeDevice deletes from entriesBySn while this loop runs.
    final List<String> deviceSns = new ArrayList<>(entriesBySn.keySet());
    for (final String sn : deviceSns) {
      this.removeDevice(sn);
    }
    snByDeviceId.clear();
  }

  /**
   * Set the flag; online and offline events of the device are not reported while it is set.
   */
  public synchronized void setDeviceEventSuppressed(String deviceSn, boolean suppressed) {
    DeviceEntry entry = entriesBySn.get(deviceSn);
    if (null != entry) {
      // The suppression flag is kept in the device's wanOnline field and persisted; the connection
      // listener sends online and offline events only while it is false.
      entry.info.wanOnline = suppressed;
      DeviceTable.updateDevice(entry.info);
    }
  }

  /** Get the device connection by device SN. */
  private synchronized DeviceChannel getConnectionBySn(String deviceSn) {
    DeviceEntry entry = entriesBySn.get(deviceSn);
    if (null != entry) {
      return entry.connection;
    }
    return null;
  }

  // Get the device connection by device ID.
  public synchronized DeviceChannel getConnectionById(String deviceId) {
    String sn = snByDeviceId.get(deviceId);
    if (!TextUtils.isEmpty(sn)) {
      return getConnectionBySn(sn);
    }
    return null;
  }

  /**
   * Looks the entry up under the lock, then sends the raw status bytes for parsing without holding
   * it, so a slow request does not block other registry users. It returns true only when parsing
   * succeeds and a device_status map comes back.
   */
  public boolean updateDeviceStatus(String deviceSn, byte[] status) {
    DeviceEntry entry;
    synchronized (this) {
      entry = entriesBySn.get(deviceSn);
    }

    if (entry == null) {
      return false;
    }

    // With device status disabled, this method always returns false.
    if (AppConfig.getInstance().deviceStatusEnabled) {
      Map<String, Object> result = ComponentInitializer.getInstance()
          .requestDeviceStatus(entry.info.deviceCode,
              entry.info.deviceType, entry.info.deviceSubtype,
              entry.info.deviceSn, status);
      if (result != null) {
        // A result whose code is not 0 counts as failure.
        int code = (Integer) result.get("code");
        if (code == 0) {
          Object mapData = result.get("device_status");
          if (null != mapData) {
            // The state object is created once per entry and then updated in place, so keys absent
            // from a later report keep their earlier values.
            MSmartDeviceState deviceStatus =
                entry.state != null ? entry.state : new MSmartDeviceState(entry.info.deviceId, entry.info.deviceSn);
            entry.state = deviceStatus;
            Map<String, Object> map = (Map<String, Object>) mapData;
            Iterator<String> keyIterator = map.keySet().iterator();
            while (keyIterator.hasNext()) {
              String key = keyIterator.next();
              Object value = map.get(key);
              // Null values are skipped; every other value is stored as its toString form.
              if (null != value) {
                deviceStatus.values.put(key, value.toString());
              }
            }
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * There is one entry per device SN: putDevice sets info, the broadcast listener sets connection,
   * and updateDeviceStatus sets state.
   */
  final class DeviceEntry {
    Device info;
    DeviceChannel connection;
    MSmartDeviceState state;
  }
}
