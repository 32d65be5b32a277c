/*
 * Builds and parses byte frames laid out as header 0xAA, length, source, length XOR source, two
 * zero bytes, type, two reserved bytes, command, payload and a final checksum. build derives the
 * length, XOR and checksum from its arguments and writes the raw bytes. parse reads the fields
 * back by fixed position, checking only the header byte and the minimum size. nextSequence
 * supplies random sequence numbers from one shared generator.
 */
package com.branoro.iot.sdk;

import java.util.Random;

/**
 * 帧对象
 *
 */
public final class Frame {
    /**
     * Shared by every nextSequence call in the process.
     */
    private static final Random random = new Random();

    private byte header; // header
    private byte length; // 数据包长度(BYTE1~BYTEn)
    private byte source; // (BYTE2)
    private byte xorCheck; // LENTH与SOURCE的异或值(BYTE3)
    private byte type; // (BYTE6)
    private byte reserved1;
    private byte reserved2; // 预留
    private byte command; // 子功能码(BYTE9)
    private byte checksum; // 校验码(BYTEn)
    public byte[] payload; // 有效载荷
    public byte[] rawFrame; // 完整数据包

    public static Frame parse(byte[] frame) {
        // -86 is 0xAA as a signed byte. Eleven bytes is the smallest frame: ten fixed bytes plus
        // the checksum, with an empty payload.
        if (frame == null || frame.length < 11 || frame[0] != -86) { // 帧头不匹配
            return null;
        }

        Frame result = new Frame();
        result.header = frame[0];
        result.length = frame[1];
        result.source = frame[2];
        result.xorCheck = frame[3];
        result.type = frame[6];
        result.reserved1 = frame[7];
        result.reserved2 = frame[8];
        result.command = frame[9];
        // The payload is everything between the command byte and the checksum; a 13-byte frame
        // yields 2 payload bytes, taken from indexes 10 and 11.
        result.payload = new byte[frame.length - 11];
        System.arraycopy(frame, 10, result.payload, 0, frame.length - 11);
        result.checksum = frame[frame.length - 1];
        result.rawFrame = frame;
        return result;
    }

    public static Frame build(byte[] payload, byte command, byte frameSource, byte frameType) {
        Frame result = new Frame();
        result.header = (byte) 0xAA;
        // The length counts every byte after the header: nine fixed bytes, the payload and the
        // checksum. A 3-byte payload gives 13 and a 14-byte raw frame. Only payloads of up to 245
        // bytes fit in the byte, because larger ones wrap.
        result.length = (byte) (payload == null
                ? (0x0A)
                : payload.length + 0x0A);
        result.source = frameSource;
        result.xorCheck = (byte) (result.length ^ result.source);
        result.type = frameType;
        result.reserved1 = 0x00;
        result.reserved2 = 0x00;
        result.command = command;
        result.payload = payload;
        // Bytes 4 and 5 are always zero, so leaving them out of the sum does not change it. Signed
        // byte values are fine here, because only the low 8 bits survive the cast below.
        int checksum = result.length + result.source + result.xorCheck + result.type
                + result.reserved1 + result.reserved2 + result.command;

        if (result.payload != null) {
            for (int i = 0; i < result.payload.length; i++) {
                checksum += result.payload[i];
            }
        }

        // ~x + 1 is -x, so every byte from length through the payload plus the checksum sums to 0
        // mod 256. With an empty payload, source 1, type 2 and command 3, the sum is 10+1+11+2+3 =
        // 27 (0x1B) and the checksum is 0xE5.
        result.checksum = (byte) ((~checksum) + 1);
        // The mask reads the length byte as unsigned, so lengths of 128 to 255 still give a
        // positive array size.
        byte[] rawFrame = new byte[(result.length & 0xFF) + 1];
        rawFrame[0] = result.header;
        rawFrame[1] = result.length;
        rawFrame[2] = result.source;
        rawFrame[3] = result.xorCheck;
        rawFrame[4] = 0; // BYTE4
        rawFrame[5] = 0; // BYTE5
        rawFrame[6] = result.type;
        rawFrame[7] = result.reserved1;
        rawFrame[8] = result.reserved2;
        rawFrame[9] = result.command;

        if (result.payload != null) {
            System.arraycopy(result.payload, 0, rawFrame, 10, result.payload.length);
        }

        rawFrame[rawFrame.length - 1] = result.checksum;
        result.rawFrame = rawFrame;
        return result;
    }

    /**
     * 随机序号(1~254)
     */
    public static byte nextSequence() {
        return (byte) (random.nextInt(254) + 1);
    }
}
