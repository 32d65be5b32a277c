/*
 * Keeps a process-wide, lazily created list of DeviceInfo records, looked up by IP or serial
 * number. Clearing a record resets its sequence, key and recent-sequence window. handleUdpKeyData
 * compares incoming UDP key bytes with the device's stored udpId and, when a token is still
 * needed, asks KeyManager to fetch a token and key from the cloud.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceRegistry {
    /**
     * Collections.synchronizedList locks single calls only, so each iteration below holds the
     * list's own monitor to avoid ConcurrentModificationException from concurrent adds.
     */
    public final List<DeviceInfo> devices = Collections.synchronizedList(new ArrayList());

    /**
     * Being volatile lets the double-checked locking in getInstance hand a fully built registry to
     * other threads.
     */
    private static volatile DeviceRegistry instance = null;
    private byte[] lastData = new byte[16];

    private DeviceRegistry() {
        
    }

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            synchronized(DeviceRegistry.class) {
                if (instance == null) {
                    instance = new DeviceRegistry();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the first record whose ip equals the argument, skipping null records and records
     * without an ip; a null or empty ip returns null without scanning.
     */
    public final DeviceInfo findByIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            Logger.debug("ip is null");
            return null;
        } else {
            synchronized(this.devices) {
                Iterator<DeviceInfo> iterator = this.devices.iterator();

                DeviceInfo deviceInfo;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    deviceInfo = iterator.next();
                } while(deviceInfo == null || deviceInfo.ip == null || !ip.equals(deviceInfo.ip));

                return deviceInfo;
            }
        }
    }

    /**
     * A missing device is created with only its ip set and then appended, so later lookups by this
     * ip find the same record.
     */
    public final DeviceInfo getOrCreateByIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            Logger.debug("Ip is null");
            return null;
        } else {
            DeviceInfo deviceInfo = this.findByIp(ip);
            if (deviceInfo != null) {
                return deviceInfo;
            } else {
                deviceInfo = new DeviceInfo();
                deviceInfo.setIp(ip);
                this.addDevice(deviceInfo);
                return deviceInfo;
            }
        }
    }


    public static void clearDevice(DeviceInfo device) {
        if (device == null) {
            Logger.debug("device == null");
        } else {
            Logger.debug("clearDevice ip:" + device.ip);
            // -1 % 65530 is -1, so the sequence ends up at -1 rather than wrapping.
            device.setSeq(-1);
            device.setKey(null);
            device.resetRecentSeqs();
        }
    }

    public static void clearDeviceSocket(DeviceInfo device, SstSocket socket) {
        if (device == null) {
            Logger.error("device == null");
        } else {
            Logger.debug("clearDevice socket = " + socket);
            // The cached TCP key for this socket is dropped first, so the next getKeyByTcpSocket
            // on that socket runs key agreement again.
            KeyManager.getInstance().clearTcpKeyBySocket(socket);
            clearDevice(device);
        }
    }

    public final void handleUdpKeyData(DeviceInfo deviceInfo, byte[] data) {
        if (deviceInfo == null) {
            Logger.debug("device == null");
        } else {
            String udpKey = HexCodec.bytesToHex(data);
            boolean needsToken = false;
            if (udpKey != null && !Arrays.equals(this.lastData, data)) {
                // If the id matches the stored one, a token is requested only when gotR3 is still
                // false; a new id replaces the stored one and always triggers a request.
                if (udpKey.equals(deviceInfo.udpId)) {
                    needsToken = !deviceInfo.gotR3;
                } else {
                    deviceInfo.setUdpId(udpKey);
                    needsToken = true;
                }

                if (needsToken) {
                    KeyManager.getInstance();
                    // The cloud request needs both a serial number and a udp id; if either is
                    // missing, the method returns with gotR3 unchanged.
                    if (deviceInfo == null || deviceInfo.sn == null || deviceInfo.sn.isEmpty()
                            || deviceInfo.udpId == null || deviceInfo.udpId.isEmpty()) {
                        return;
                    }
                    Logger.error("sstwzs", "getTokenAndK1FromCloud device:" + deviceInfo + " sn:" + deviceInfo.sn + " udpkey:" + deviceInfo.udpId);
                    KeyManager.sendUdpKeyToCloud(deviceInfo);
                }

            } else {
                // Reached when the hex conversion gives null or the bytes equal lastData; gotR3 is
                // cleared.
                deviceInfo.setGotR3(false);
            }
        }
    }

    public final DeviceInfo findBySn(String sn) {
        if (TextUtils.isEmpty(sn)) {
            Logger.debug("sn is null");
            return null;
        } else {
            Logger.error("sstwzs", "getDeviceBySn sn:" + sn);
            synchronized(this.devices) {
                Iterator<DeviceInfo> iterator = this.devices.iterator();

                DeviceInfo deviceInfo;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    deviceInfo = iterator.next();
                } while(deviceInfo == null || deviceInfo.sn == null || !sn.equals(deviceInfo.sn));

                return deviceInfo;
            }
        }
    }

    public final void addDevice(DeviceInfo deviceInfo) {
        synchronized(this.devices) {
            this.devices.add(deviceInfo);
        }
    }
}
