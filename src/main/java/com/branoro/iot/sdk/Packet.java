/*
 * Builds and parses one binary frame: a 40-byte header, an optional payload and a 16-byte checksum
 * at the end, so a frame is 56 bytes plus the payload. create fills the fields, compresses the
 * payload when asked and calls build. build lays out the bytes, signs them when the encrypt flag
 * is 1 and caches the result, which toBytes then returns. parse checks the marker and the length
 * field, reads the same layout back and decompresses the payload when the low flag nibble is 1.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 描述: 数据包.
 */

public final class Packet {
    /**
     * Shared by all threads; nextId hands out 1, 2, 3 and so on.
     */
    public static final AtomicInteger counter = new AtomicInteger(1);
    public short sequence; // 请求序列号
    public int messageId; // 消息ID
    public byte[] payload; // 有效载荷
    public byte[] deviceId; // 设备ID
    public byte[] trailer; // 保留
    private byte[] magic = {0x5A, 0x5A}; // 标记
    private byte version = 0x01; // 版本
    /**
     * bit 0-3 压缩标志，0-不压缩，1-压缩
     * bit 4-7 加密标志，0-不加密，1-加密
     */
    private byte compressFlag; // 压缩标识
    private byte encryptFlag; // 加密标识
    private short length; // 包长度
    private byte[] timestamp; // 时间戳
    private byte[] sourceAddr = new byte[6]; // 源地址
    private byte[] targetAddr = new byte[6]; // 目标地址
    private byte[] checksum; // 校验码
    private byte[] rawBytes;

    /**
     * The array is built once and cached, so field changes made after the first build or parse do
     * not appear in the returned bytes.
     */
    public byte[] toBytes() {
        if (rawBytes == null || rawBytes.length == 0) {
            rawBytes = build();
        }
        return rawBytes;
    }

    /**
     * 8字节时间戳：从高到低依次为世纪、年、月、日、时、分、秒、毫秒
     */
    private static byte[] getTimestamp() {
        byte[] bytes = new byte[8];
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Byte 7 gets the first two digits of the four-digit year and byte 6 the last two, so each
        // part fits in one byte.
        bytes[7] = (byte) Integer.parseInt(year.substring(0, 2));
        bytes[6] = (byte) Integer.parseInt(year.substring(2, 4));
        // Calendar.MONTH is zero-based, so one is added: January is written as 1.
        bytes[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        bytes[4] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        // The hour of the day, 0-23.
        bytes[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[2] = (byte) calendar.get(Calendar.MINUTE);
        bytes[1] = (byte) calendar.get(Calendar.SECOND);
        bytes[0] = (byte) calendar.get(Calendar.MILLISECOND);
        return bytes;
    }

    /**
     * 将数据封装到Packet
     */
    private byte[] build() {
        // With a 10-byte payload the length is 66, the payload sits at offsets 40-49 and the
        // checksum at 50-65. Without a payload the length is 56.
        length = (short) (56 + (payload == null ? 0 : payload.length));
        timestamp = getTimestamp();

        byte[] rawBytes = new byte[length];
        System.arraycopy(magic, 0, rawBytes, 0, 2); // 0-2,2个字节,标识
        rawBytes[2] = version;
        // The compress flag goes in the low nibble and the encrypt flag is shifted to the high
        // nibble, so both set gives 0x11.
        rawBytes[3] = (byte) (compressFlag | (encryptFlag << 4));
        System.arraycopy(ByteUtils.shortToBytes(length), 0, rawBytes, 4, 2); // 4-6,2个字节 整个包长度
        System.arraycopy(ByteUtils.shortToBytes(sequence), 0, rawBytes, 6, 2);
        System.arraycopy(ByteUtils.intToBytes(messageId), 0, rawBytes, 8, 4); // 4字节
        System.arraycopy(timestamp, 0, rawBytes, 12, 8); // timestamp
        // deviceId and trailer must already hold at least 6 and 2 bytes, as create sets them, or
        // arraycopy throws.
        System.arraycopy(deviceId, 0, rawBytes, 20, 6); // deviceId
        System.arraycopy(trailer, 0, rawBytes, 26, 2);
        System.arraycopy(sourceAddr, 0, rawBytes, 28, 6);
        System.arraycopy(targetAddr, 0, rawBytes, 34, 6);
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, rawBytes, 40, payload.length);
        }

        // 计算校验码并填充
        checksum = new byte[16];
        // Only an encrypt flag of exactly 1 signs the frame. The signature covers everything
        // before the checksum and is cut to 16 bytes, or zero-padded if shorter. Otherwise the
        // checksum stays 16 zero bytes.
        if (1 == encryptFlag) {
            byte[] data = Arrays.copyOfRange(rawBytes, 0, length - 16);
            byte[] signature = CryptoUtils.sign(data);
            int len = signature.length < 16 ? signature.length : 16;
            System.arraycopy(signature, 0, checksum, 0, len);
        }

        if (checksum != null) {
            System.arraycopy(checksum, 0, rawBytes, length - 16, 16);
        }
        this.rawBytes = rawBytes;
        return rawBytes;
    }

    public static Packet parse(byte[] data) {
        if (data == null || data.length < 46) {
            return null;
        }

        if (0x5A != data[0] || 0x5A != data[1]) {
            return null;
        }

        try {
            Packet packet = new Packet();
            packet.magic = new byte[]{data[0], data[1]};
            packet.version = data[2];
            packet.compressFlag = data[3];
            // Splits byte 3 by nibble. encryptFlag keeps the high nibble unshifted: a flag byte of
            // 0x11 gives 0x10 here and a compressFlag of 0x01.
            packet.encryptFlag = (byte) (packet.compressFlag & 0xF0);
            packet.compressFlag = (byte) (packet.compressFlag & 0x0F);
            packet.length = ByteUtils.bytesToShort(new byte[]{data[4], data[5]});
            // The length field must cover at least the header and checksum and fit within the
            // received bytes. Any bytes after that length are ignored.
            if (packet.length < 56 || packet.length > data.length) {
                return null;
            }
            packet.sequence = ByteUtils.bytesToShort(new byte[]{data[6], data[7]});
            packet.messageId = ByteUtils.toInt(new byte[]{data[8], data[9], data[10], data[11]});
            packet.timestamp = Arrays.copyOfRange(data, 12, 20);
            packet.deviceId = Arrays.copyOfRange(data, 20, 26);
            packet.trailer = new byte[]{data[26], data[27]};
            packet.sourceAddr = Arrays.copyOfRange(data, 28, 34);

            // 取得Payload
            byte[] payload = new byte[packet.length - 16 - 40];
            // The payload is the span between the 40-byte header and the trailing checksum. A
            // length of 56 leaves it empty, and the payload field is then null.
            System.arraycopy(data, 40, payload, 0, payload.length);

            if (payload.length > 0) {
                if (packet.compressFlag == 0x01) {
                    payload = CryptoUtils.decompress(payload);
                }
                packet.payload = payload;
            } else {
                packet.payload = null;
            }

            // 取得checksum
            byte[] checksum = new byte[16];
            System.arraycopy(data, packet.length - 16, checksum, 0, 16);
            packet.checksum = checksum;
            // rawBytes is taken from the received bytes, so toBytes returns them instead of
            // rebuilding.
            packet.rawBytes = new byte[packet.length];
            System.arraycopy(data, 0, packet.rawBytes, 0, packet.length);

            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for an empty device id or if any step throws.
     */
    public static Packet create(byte[] data, short seq, int msgId, String deviceId, boolean isAesOn, boolean isZipOn) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        try {
            Packet packet = new Packet();
            packet.compressFlag = isZipOn ? (byte) 1 : (byte) 0;
            packet.encryptFlag = isAesOn ? (byte) 1 : (byte) 0;
            packet.sequence = seq;
            packet.messageId = msgId;
            byte[] deviceIdBytes = ByteUtils.deviceIdToBytes(ByteUtils.parseDeviceId(deviceId));
            packet.deviceId = new byte[6];
            // The converted device id is cut to 6 bytes, or zero-padded when shorter.
            int len = deviceIdBytes.length < 6 ? deviceIdBytes.length : 6;
            System.arraycopy(deviceIdBytes, 0, packet.deviceId, 0, len);
            packet.trailer = new byte[2];

            if (data != null && data.length > 0) {
                // The payload is copied so the packet does not share the caller's array.
                byte[] payload = Arrays.copyOfRange(data, 0, data.length);
                if (packet.compressFlag == 1) {
                    // 压缩数据
                    payload = CryptoUtils.compress(payload);
                }
                packet.payload = payload;
            }

            packet.build();
            return packet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Atomically returns the current value and then increments it.
     */
    public static int nextId() {
        return counter.getAndIncrement();
    }
}
