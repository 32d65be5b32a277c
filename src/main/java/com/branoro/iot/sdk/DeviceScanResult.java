/*
 * Decodes a device discovery reply into a DeviceScanResult by walking the payload with a running
 * offset. The first 41 bytes sit at fixed offsets: IP, port, a 32-byte serial number and an SSID
 * length byte; the SSID follows, and every later field's offset shifts with that length. Each
 * later field is read only if enough bytes remain; otherwise the partly filled result is returned
 * with the remaining fields at their defaults. parse hands the packet payload straight to
 * fromBytes.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;

public final class DeviceScanResult extends ParseResult implements Serializable {

    private byte[] headerBytes;
    private byte[] tailBytes;
    private int typeCode;
    private byte flagByte;
    private int sequence1;
    private int sequence2;
    /**
     * 设备序列号
     */
    public String deviceSN;
    /**
     * 设备唯一标识
     */
    public String deviceID;
    /**
     * 连接设备AP的SSID
     */
    public String deviceSSID;
    /**
     * 设备类型码
     */
    public byte deviceType;
    /**
     * 设备子类型码
     */
    public short deviceSubType;
    /**
     * 设备协议版本
     */
    public String protocolVersion;
    /**
     * 设备Mac地址
     */
    public byte[] deviceMAC;
    /**
     * 随机数
     */
    public String randomCode;
    /**
     * 设备IP地址
     */
    public String deviceIP;
    /**
     * 设备端口号
     */
    public int devicePort;
    /**
     * 设备是否已被配网
     */
    public boolean configured;
    private boolean bindFlag;
    private byte[] trailingBytes;
    /**
     * Stays -1 unless the flag byte after the SSID is present, which separates "not read" from a
     * read value of 0 or 1.
     */
    private int hiddenFlag = -1;
    /**
     * 设备密钥是否存在
     */
    public boolean secretKeyExist;
    private int lowNibble = 0;
    public int udpVersion = 0;

    /**
     * Returns null only for a null body; any exception thrown while decoding is printed and the
     * fields filled so far are still returned.
     */
    public static DeviceScanResult fromBytes(byte[] body) {
        if (body == null) {
            return null;
        }
        DeviceScanResult result = new DeviceScanResult();

        int pos = 0;
        try {
            if (body.length >= 4) {
                // The four IP bytes are stored in reverse order: bytes 01 00 A8 C0 become
                // 192.168.0.1.
                byte[] ipBytes = {body[pos + 3], body[pos + 2], body[pos + 1], body[pos]};
                result.deviceIP = InetAddress.getByAddress(ipBytes).getHostAddress();
            }
            pos += 4;

            if (body.length >= 8) {
                byte[] portBytes = Arrays.copyOfRange(body, pos, pos + 4);
                result.devicePort = ByteUtils.toInt(portBytes);
            }
            pos += 4;

            if (body.length >= 40) {
                result.deviceSN = new String(Arrays.copyOfRange(body, pos, pos + 32));
            }
            pos += 32;

            // The length byte sits at offset 40 and the SSID starts at 41; if the body ends before
            // offset 41, length stays 0 and the check after the SSID ends parsing.
            int length = 0;
            if (body.length >= pos + 1) {
                length = body[pos];
            }

            pos++;
            if (body.length >= pos + length) {
                result.deviceSSID = new String(Arrays.copyOfRange(body, pos, pos + length));
            }
            pos += length;

            if (body.length < pos + 1) {
                return result;
            }
            // Bit 4 of this byte gives hiddenFlag and bits 0-3 give lowNibble; for 0x13 they are 1
            // and 3.
            byte flag = body[pos];
            result.hiddenFlag = (flag >> 4) & 1;
            result.lowNibble = flag & 15;
            pos++;

            if (body.length < pos + 3) {
                return result;
            }

            result.headerBytes = Arrays.copyOfRange(body, pos, pos + 3);
            pos += 3;

            if (body.length < pos + 4) {
                return result;
            }
            byte[] udpVersionBytes = Arrays.copyOfRange(body, pos, pos + 4);
            result.udpVersion = ByteUtils.toInt(udpVersionBytes);
            pos += 4;

            if (body.length < pos + 1) {
                return result;
            }
            result.flagByte = body[pos];
            pos++;

            if (body.length < pos + 3) {
                return result;
            }
            result.tailBytes = Arrays.copyOfRange(body, pos, pos + 3);
            pos += 3;

            if (body.length < pos + 2) {
                return result;
            }
            // Only two bytes are on the wire here; the two zero bytes pad them to four for
            // ByteUtils.toInt.
            byte[] typeBytes = {body[pos], body[pos + 1], 0, 0};
            result.typeCode = ByteUtils.toInt(typeBytes);
            pos += 2;

            if (body.length < pos + 2) {
                return result;
            }
            // The type occupies two bytes but only the first is kept.
            result.deviceType = body[pos];
            pos += 2;

            if (body.length < pos + 6) {
                return result;
            }
            // The subtype comes from the first two bytes of a six-byte field; the other four are
            // skipped.
            byte[] subTypeBytes = {body[pos], body[pos + 1]};
            result.deviceSubType = ByteUtils.bytesToShort(subTypeBytes);
            pos += 6;

            if (body.length < pos + 6) {
                return result;
            }
            result.deviceMAC = Arrays.copyOfRange(body, pos, pos + 6);
            pos += 6;

            if (body.length < pos + 6) {
                return result;
            }
            result.protocolVersion = ByteUtils.toAscii(Arrays.copyOfRange(body, pos, pos + 6));
            pos += 6;

            if (body.length < pos + 1) {
                return result;
            }
            result.bindFlag = body[pos] == 1;
            pos++;

            if (body.length < pos + 2) {
                return result;
            }
            result.sequence1 = body[pos];
            result.sequence2 = body[pos + 1];
            pos += 2;

            if (body.length < pos + 16) {
                return result;
            }

            byte[] randomBytes = Arrays.copyOfRange(body, pos, pos + 16);
            result.randomCode = ByteUtils.toHexString(randomBytes);
            pos += 16;

            // Version 130 replies carry two extra one-byte flags, configured and secretKeyExist,
            // before the final four bytes; other versions go straight to those bytes. Each flag is
            // true only when its byte equals 1.
            if (result.udpVersion == 130) {
                if (body.length >= pos + 1) {
                    result.configured = body[pos] == 1;
                }

                pos++;
                if (body.length >= pos + 1) {
                    result.secretKeyExist = body[pos] == 1;
                }

                pos++;
            }

            if (body.length < pos + 4) {
                return result;
            } else {
                result.trailingBytes = Arrays.copyOfRange(body, pos, pos + 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the public fields, with the MAC shown as hex, followed by the base class string.
     */
    @Override
    public final String toString() {
        return "DeviceScanResult{" +
                ", deviceSN='" + this.deviceSN + '\'' +
                ", deviceID='" + this.deviceID + '\'' +
                ", deviceSSID='" + this.deviceSSID + '\'' +
                ", deviceType=" + this.deviceType + "," +
                " deviceSubType=" + this.deviceSubType + "," +
                " protocolVersion=" + this.protocolVersion +
                ", deviceMAC='" + ByteUtils.toHexString(this.deviceMAC) + '\'' +
                ", udpVersion='" + this.udpVersion + '\'' +
                ", randomCode='" + this.randomCode + '\'' +
                ", deviceIP=" + deviceIP +
                ", devicePort=" + devicePort +
                ", configured=" + configured +
                ", secretKeyExist=" + secretKeyExist +
                '}' + " " + super.toString();
    }

    @Override
    public final ParseResult parse(Packet packet) {
        return DeviceScanResult.fromBytes(packet.payload);
    }
}
