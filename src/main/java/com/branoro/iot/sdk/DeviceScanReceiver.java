/*
 * Handles each UDP reply to the device scan broadcast. PacketCodec first prepares the datagram,
 * then Packet.parse reads it. Replies with one of the recognised sequences become a
 * DeviceScanResult, which is recorded in DeviceManager and passed to every listener registered on
 * the owning DeviceScanner.
 */
package com.branoro.iot.sdk;

import java.net.DatagramPacket;
import java.util.Iterator;

final class DeviceScanReceiver
        implements BroadcastClient.PacketListener {
  DeviceScanReceiver(DeviceScanner scanner) {
    this.scanner = scanner;
  }

  final DeviceScanner scanner;

  @Override
  public final void onPacket(DatagramPacket packet) {
    // A plain reply marks its sender as a legacy (raw 5A5A) device; an 8370-framed one hands its
    // udpId on for the cloud token, or is decrypted. Either way the packet then holds the 5A5A bytes.
    try {
      if (!new PacketCodec().decodeUdpPacket(packet)) {
        return;
      }
    } catch (SstException e) {
      Logger.log("Drop device scan response, error " + e.errorCode);
      return;
    }
    final byte[] data = packet.getData();
    Logger.log("Receive device scan broadcast response");
    final Packet pkt = Packet.parse(data);
    // Ignore missing packets and the scan request's own echo
    if (pkt == null || pkt.sequence == 0x92) {
      return;
    }

    // Only these three sequence values carry a scan result; every other packet is dropped without
    // logging.
    if (pkt.sequence == -0x7f86 || pkt.sequence == -0x7f6e || pkt.sequence == 0x7a) {
      final byte[] payload = pkt.payload;
      Logger.log(ByteUtils.toHexString(payload));
      final DeviceScanResult deviceScanResult = DeviceScanResult.fromBytes(payload);

      if (deviceScanResult != null) {

        // The id from the payload is replaced by the packet header's device id, hex-encoded and
        // formatted.
        deviceScanResult.deviceID = ByteUtils.formatDeviceId(ByteUtils.toHexString(pkt.deviceId));
        // A 12-character id goes through formatDeviceId once more before DeviceManager records it
        // together with the MAC as hex, the IP and the serial number.
        DeviceManager.getInstance().updateDevice((deviceScanResult.deviceID.length() == 12 ? ByteUtils.formatDeviceId(deviceScanResult.deviceID) : deviceScanResult.deviceID),

                ByteUtils.toHexString(deviceScanResult.deviceMAC), deviceScanResult.deviceIP, deviceScanResult.deviceSN);
        // When the payload gave type 0 and the SSID is longer than 8 characters, the suffix
        // StringUtils extracts is read as hex without its 0x prefix, and its first byte becomes
        // the type.
        if (deviceScanResult.deviceType == 0 && deviceScanResult.deviceSSID != null && deviceScanResult.deviceSSID.length() > 8) {

          String ssidSuffix = StringUtils.parseSsidSuffix(deviceScanResult.deviceSSID);

          if (ssidSuffix != null) {
            byte[] bytes = ByteUtils.hexToBytes(ssidSuffix.replace("0x", ""));
            if (bytes != null) {
              deviceScanResult.deviceType = bytes[0];
            }
          }
        }
        Logger.log(deviceScanResult.toString());
        DeviceScanner.ScanListener listener;
        // Listeners are called in turn on the receiving thread; the loop's update clause makes the
        // call after next() has assigned each one.
        for (final Iterator<DeviceScanner.ScanListener> iterator = scanner.listeners.iterator(); iterator.hasNext();
             listener.onScanResult(deviceScanResult)) {
          listener = iterator.next();
        }
      }
    }
  }
}
