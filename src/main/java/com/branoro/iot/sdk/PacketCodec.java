/*
 * Decodes incoming UDP datagrams and TCP frames of the device protocol and builds outgoing
 * headers. A framed packet starts with the magic bytes and a 6-byte header whose byte 5 carries a
 * command in its low nibble and a pad length in its high nibble. Next come the AES ciphertext and
 * a 32-byte SHA-256 trailer, then 16 extra bytes for UDP. Decoding slices the parts with
 * PacketHeader and decrypts with AesCipher, using keys from DeviceRegistry or KeyManager. It then
 * checks the hash with Sha256Verifier and rejects stale 2-byte counters taken from the front of
 * the plaintext. Unframed traffic passes only when Defaults.enabled.
 */
package com.branoro.iot.sdk;

import android.annotation.SuppressLint;

import java.net.DatagramPacket;
import java.util.Arrays;

public final class PacketCodec {
    /**
     * Same two bytes that decodeUdpPacket compares against "8370" and that SstPacketBuilder writes
     * at the start of its fixed header.
     */
    public final byte[] magic = new byte[] {-125, 112};
    public DeviceRegistry deviceRegistry;

    public PacketCodec() {
        this.deviceRegistry = DeviceRegistry.getInstance();
    }

    public final boolean hasMagic(byte[] packet) {
        // Returns false for null input or input shorter than 2 bytes; otherwise bytesMatch
        // compares magic against the start of the packet.
        return packet != null && packet.length >= 2 && HexCodec.bytesMatch(this.magic, packet);
    }

    @SuppressLint("NewApi")
    public final boolean decodeUdpPacket(DatagramPacket packet) throws SstException {
        // Copies only the received length, since the DatagramPacket buffer can be larger than the
        // datagram.
        byte[] packetData = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
        byte[] magic = Arrays.copyOfRange(packetData, 0, 2);
        DeviceInfo device;
        String sourceAddr = packet.getAddress().getHostAddress();
        // A sender IP not yet known gets a registry entry, so its connected flag and sequence can
        // be recorded below.
        if ((device = this.deviceRegistry.findByIp(sourceAddr)) == null) {
            device = this.deviceRegistry.getOrCreateByIp(sourceAddr);
        }

        // Without magic the datagram is raw. It is accepted only when Defaults.enabled, which
        // marks the device as connected and trims the packet data to the received length;
        // otherwise it returns false.
        if (!Arrays.equals(magic, HexCodec.hexToBytes("8370"))) {
            if (Defaults.enabled) {
                device.setConnected(true);
                packet.setData(packetData);
            } else {
                return false;
            }
        } else {
            // Magic present, so the device is treated as speaking the framed protocol.
            device.setConnected(false);
            PacketHeader packetHeader = new PacketHeader("udp");
            byte[] header = PacketHeader.getHeader(packetData);
            byte[] command = new byte[1];
            // Byte 5 holds the command in its low nibble; the high nibble is the pad length read
            // later.
            System.arraycopy(header, 5, command, 0, command.length);
            byte[] extra = null;
            // For "udp" extraLength is always 16, so the last 16 bytes of the datagram go into
            // extra.
            if (packetHeader.extraLength != 0) {
                extra = new byte[16];
                System.arraycopy(packetData, packetData.length - packetHeader.extraLength, extra, 0, packetHeader.extraLength);
            }
            // Packets of 8 bytes or fewer, or lacking magic, raise 214.
            if (packetData.length <= 8 || !hasMagic(packetData)) {
                throw new SstException(214);
            }
            // Command nibble 15 marks a plain response: the body runs unencrypted from byte 8 up
            // to the 16-byte tail.
            boolean responseCommand = ((command[0] & 0xf) == 15);
            if (responseCommand) {
                byte[] responseBody = packetHeader.getBody(packetData);

                // A body of exactly "ERROR" drops the device from the registry and raises 114.
                if ("ERROR".equals(new String(responseBody))) {
                    DeviceRegistry.clearDevice(device);
                    throw new SstException(114);
                }
                this.deviceRegistry.handleUdpKeyData(device, extra);
                packet.setData(responseBody);
            } else {
                // The key is taken from the registry entry for this IP; with no key yet, 213 is
                // raised before any decryption.
                String udpKey = this.deviceRegistry.findByIp(sourceAddr).key;
                if (udpKey == null)
                    throw new SstException(213);
                byte[] payload = packetHeader.getPayload(packetData);
                // Payload is everything between the 6-byte header and hash plus tail; its length
                // must be a multiple of 16 for NoPadding decryption.
                byte[] decrypted = AesCipher.decryptAESWithKeyString(payload, udpKey);     // decrypt here
                // The first two plaintext bytes are the big-endian sequence counter.
                int seq = PacketHeader.getCounter(decrypted);
                device.setSeq(seq);
                //获取哈希值
                byte[] hash = packetHeader.getHash(packetData);
                //从头部，密文，哈希值恢复出udp信息
                byte[] udpData = new byte[header.length + decrypted.length + hash.length];
                // Rebuilds header, plaintext and hash in sender order, because the trailer hash
                // covers the header and plaintext together.
                System.arraycopy(header, 0, udpData, 0, header.length);
                System.arraycopy(decrypted, 0, udpData, header.length, decrypted.length);
                System.arraycopy(hash, 0, udpData, header.length + decrypted.length, hash.length);
                //padding长度
                int padLength = PacketHeader.getPadLength(packetData);
                //去掉padding获取消息正文
                byte[] plainText = Arrays.copyOfRange(decrypted, 2, decrypted.length - padLength);
                Logger.d("udpPacketAnalyze Ip " + sourceAddr + " plainText:" + ByteUtils.toHexString(plainText));
                // From here on the datagram carries the plaintext, even if a later check throws.
                packet.setData(plainText);
                //长度字段减去尾部附加长度后再做哈希校验
                byte[] countBytes = new byte[2];
                System.arraycopy(udpData, 2, countBytes, 0, 2);
                // The wire length counts the 16-byte tail, which the sender's hash did not
                // include, so it is subtracted before hashing; e.g. a field of 0x0050 (80) becomes
                // 64.
                int len = (((countBytes[0] & 0xFF) << 8) | (countBytes[1] & 0xFF)) - packetHeader.extraLength;
                countBytes[0] = (byte) ((len >> 8) & 0xFF);
                countBytes[1] = (byte)(len & 0xFF);
                System.arraycopy(countBytes, 0, udpData, 2, 2);
                //Sha256哈希验证完整性
                boolean valid = Sha256Verifier.verifySha256Trailer(udpData);
                if (!valid) {
                    Logger.i("Attention：UdpData is modified!!!");
                    throw new SstException(331);
                }
                //检验count是否重发（重发直接放弃）
                boolean freshSeq = device.isFreshSeq(seq);
                if (!freshSeq) {
                    DeviceRegistry.clearDevice(device);
                    Logger.i("Attention：UdpData's count is wrong!!!");
                    throw new SstException(35);
                }
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public final byte[] decodeTcpPacket(byte[] packet, DeviceInfo device, SstSocket socket, byte[] keyAgreementKey) throws SstException {
        byte[] result = null;

        // Devices flagged connected skip all framing: the packet comes back unchanged when
        // Defaults.enabled, otherwise null.
        if (device.connected) {
            return Defaults.enabled ? packet : null;
        } else if (device.counter == 0) {
            Logger.d("socket = " + socket.hashCode() + "device: " + device.ip + "is DEVICE_STATUS_AP");
            result = packet;
        } else if (!this.hasMagic(packet)) {
            throw new SstException(214);
        } else {
            PacketHeader packetHeader = new PacketHeader("tcp");
            // Low nibble of byte 5 selects the command handled by the switch below.
            int responseCmd = packet[5] & 0xf;
            // Response frames (15) may be short; every other command must be longer than 8 bytes
            // or it raises 500.
            if (responseCmd != 15 && packet.length <= 8) {
                Logger.i("socket: " + socket.hashCode() + " 数据包长度问题, sstBuf.length=" + packet.length);
                throw new SstException(500);
            }
            byte[] responseBody;
            String key;
            String errorInfo;
            switch (responseCmd) {
                case 15:
                    // extraLength is 0 for "tcp", so the body runs from byte 8 to the end.
                    responseBody = packetHeader.getBody(packet);
                    errorInfo = new String(responseBody);
                    if (!"ERROR".equals(errorInfo)) {
                        result = responseBody;
                    } else {
                        Logger.i("socket: " + socket.hashCode() + " ERROR");
                        DeviceRegistry.clearDeviceSocket(device, socket);
                        throw new SstException(114);
                    }
                    break;

                // Key-agreement reply, fixed at 72 bytes by exchangeKeyTcp: ciphertext in bytes
                // 8–39 and hash in bytes 40–71.
                case 1:
                    Logger.i("socket: " + socket.hashCode() + " SstSetting.RESPONSE_CMD");
                    if (keyAgreementKey == null) {
                        Logger.v("k1 is null, ip: " + device.ip + "socket hashCode: = " + socket.hashCode());
                        // With no agreement key, result stays null.
                        break;
                    } else {
                        String keyAgreementKeyStr = HexCodec.bytesToHex(keyAgreementKey);
                        Logger.i("kagreement", "收到的Tcp报文为：" + HexCodec.bytesToHex(packet));
                        //解密
                        byte[] encryptedData = Arrays.copyOfRange(packet, 8, packet.length - 32);
                        byte[] data = AesCipher.decryptAES(encryptedData, HexCodec.hexToBytes(keyAgreementKeyStr));
                        //校验
                        Logger.i("kagreement", "收到的明文长度为：" + data.length);
                        byte[] hash = Arrays.copyOfRange(packet, 40, packet.length);
                        // Fixed 64-byte buffer: 32 bytes of plaintext followed by the 32-byte
                        // hash, which verifySha256Trailer checks against the SHA-256 of the first
                        // 32 bytes.
                        byte[] hashInput = new byte[64];
                        System.arraycopy(data, 0, hashInput, 0, data.length);
                        System.arraycopy(hash, 0, hashInput, data.length, 32);
                        boolean valid = Sha256Verifier.verifySha256Trailer(hashInput);
                        if (!valid) {
                            Logger.i("kagreement", "tcp hash校验失败");
                            throw new SstException(115);
                        } else {
                            Logger.i("kagreement", "tcp hash校验成功");
                        }
                        // The session key comes from the agreement key combined with the decrypted
                        // data; exchangeKeyTcp hex-encodes it.
                        result = HexCodec.deriveKey(keyAgreementKey, data);
                        break;
                    }

                // Encrypted data frame, decrypted with the per-socket key that KeyManager stored
                // during key agreement.
                case 3:
                    Logger.i("socket: " + socket.hashCode() + " SstSetting.TCP_DATA_CMD");
                    key = KeyManager.getInstance().getKeyByTcpSocket(socket);
                    if (key == null) {
                        // The if branch has no break, so a missing key falls through to default
                        // and yields null.
                        Logger.v("key is null, ip: " + device.ip + "socket hashCode: = " + socket.hashCode());
                    } else {
                        byte[] aesData = packetHeader.getPayload(packet);
                        byte[] data = AesCipher.decryptAESWithKeyString(aesData, key);
                        byte[] header = PacketHeader.getHeader(packet);
                        // 获取哈希值
                        byte[] hash = packetHeader.getHash(packet);
                        //从头部，密文，哈希值恢复出tcp信息
                        byte[] tcpData = new byte[header.length + data.length + hash.length];
                        System.arraycopy(header, 0, tcpData, 0, header.length);
                        System.arraycopy(data, 0, tcpData, header.length, data.length);
                        System.arraycopy(hash, 0, tcpData, header.length + data.length, hash.length);
                        int recvCount = PacketHeader.getCounter(data);
                        boolean valid = Sha256Verifier.verifySha256Trailer(tcpData);
                        if (!valid) {
                            Logger.i("socket: " + socket.hashCode() + "Attention:TcpData is modified!!!");
                            DeviceRegistry.clearDeviceSocket(device, socket);
                            throw new SstException(332);
                        }

                        // The socket counter is incremented before comparing, so a frame counts as
                        // a replay when its counter is below the incremented value. The exception
                        // is a socket counter of 65534 with a received 0, which is the wrap. E.g.
                        // stored 5 becomes 6: received 6 passes and received 5 raises 34.
                        socket.setRecvCount(socket.recvCount + 1);
                        boolean replay = !(socket.recvCount == 65534 && recvCount == 0) && (recvCount < socket.recvCount);
                        Logger.d("socket: " + socket.hashCode() + " RecvCount = " + recvCount + " vs socket getRecvCount() = " + socket.recvCount);
                        if (replay) {
                            DeviceRegistry.clearDeviceSocket(device, socket);
                            Logger.i("Attention:TcpData occur replay attack!!!, recvCount = " + recvCount + " socket getRecvCount() = " + socket.recvCount);
                            throw new SstException(34);
                        } else {
                            // Stores the received counter so the next frame must carry at least
                            // this value plus one.
                            socket.setRecvCount(recvCount);
                        }

                        int padLength = PacketHeader.getPadLength(packet);
                        // Drops the 2-byte counter and the pad bytes named in the header.
                        result = Arrays.copyOfRange(data, 2, data.length - padLength);
                        break;
                    }
                default:
                    result = null;
            }
        }
        return result;
    }

    /**
     * Header for a payload that is prefixed with a 2-byte counter and padded to 16. E.g. 20 bytes
     * gives 22, padded to 32, so the length field is 32 + 30 = 62. With 14 bytes, 16 is already
     * aligned, so the field is 14 + 32 = 46.
     */
    public final byte[] buildHeader(byte[] packet) {
        byte[] headerTail = new byte[2];
        headerTail[0] = 32;
        int totalLength = (packet.length + 2) % 16 == 0 ? packet.length + 32 : ((packet.length + 2) / 16 + 1) * 16 + 30;
        byte[] lengthBytes = PacketCodec.toTwoBytes(totalLength);
        byte[] header = new byte[6];
        System.arraycopy(this.magic, 0, header, 0, this.magic.length);
        System.arraycopy(lengthBytes, 0, header, 2, lengthBytes.length);
        System.arraycopy(headerTail, 0, header, 4, headerTail.length);
        // High nibble is the pad count and low nibble 6. E.g. 22 bytes gives pad 10, so 0xA6. For
        // aligned data 16 shifted left by 4 is 256, which truncates to 0x06, pad 0.
        header[5] = (byte)((((16 - (packet.length + 2) % 16) & 255) << 4) | 6);
        return header;
    }

    public static byte[] toTwoBytes(int length) {
        // Big-endian low 16 bits; higher bits are dropped.
        return new byte[]{(byte) (length >> 8 & 0xff), (byte) (length & 0xff)};
    }
}
