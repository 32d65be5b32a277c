/*
 * Runs TCP key agreement with a device over an SstSocket in one of two modes. The Wi-Fi mode
 * hashes SSID, password and device key into a master key that encrypts 32 random bytes. The token
 * mode sends the stored token in clear. Both send one frame and read a 72-byte reply in
 * exchangeKeyTcp. PacketCodec derives the session key from that reply, and the hex key is saved in
 * KeyManager against the socket. Failures become SstException codes, some after a three-second
 * pause.
 */
package com.branoro.iot.sdk;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class SstKeyAgreement {
    private SstPacketBuilder packetBuilder;

    public SstKeyAgreement() {
        this.packetBuilder = new SstPacketBuilder();
    }

    public static String doKeyAgreeWifi(KeyMaterial wifiKeyMaterial, DeviceInfo deviceInfo, SstSocket sstSocket) throws SstException {
        String masterKeyHex;
        String derivedKey2Hex;
        byte[] deviceCipherKey = HexCodec.hexToBytes(deviceInfo.cipherKey);
        // Any missing credential, or a key that fails to decode, returns null before any I/O.
        if (wifiKeyMaterial == null || wifiKeyMaterial.ssid == null || wifiKeyMaterial.password == null || deviceCipherKey == null) {
            return null;
        } else {
            masterKeyHex = SstPacketBuilder.makeR3(wifiKeyMaterial.ssid, wifiKeyMaterial.password, deviceCipherKey);
            Logger.d("doKeyAgree wifi String k computed");
            byte[] randomBytes = new byte[32];
            SecureRandom random = new SecureRandom();
            // The random bytes are both the encrypted challenge and the k1 that decodeTcpPacket
            // uses to decrypt and derive from the reply.
            random.nextBytes(randomBytes);
            byte[] packet = SstPacketBuilder.buildEncryptedPacket(randomBytes, masterKeyHex);
            derivedKey2Hex = exchangeKeyTcp(packet, randomBytes, sstSocket, deviceInfo);
            // Saved against this socket so later data frames (command 3) can find it via
            // getKeyByTcpSocket.
            KeyManager.getInstance().saveTcpKey(sstSocket, derivedKey2Hex);
            Logger.d("sstdev", "doKeyAgree wifi key obtained:" + (derivedKey2Hex != null));
            return derivedKey2Hex;
        }
    }

    public static String doKeyAgreeTcp(DeviceInfo deviceInfo, SstSocket sstSocket) throws SstException {
        byte[] k1Bytes;
        byte[] packet;
        String k2;
        if (deviceInfo == null) {
            Logger.i("device is null");
            return null;
        } else {
            String token = deviceInfo.token;
            if (token == null) {
                Logger.i("Token is null");
                return null;
            } else {
                // The device's stored secret key serves as k1 for decrypting the device's reply.
                k1Bytes = HexCodec.hexToBytes(deviceInfo.secretKey);
                Logger.i(" sstdev", "doKeyAgree  ip:" + deviceInfo.ip + " udpid:" + deviceInfo.udpId);
                byte[] tokenBytes = HexCodec.hexToBytes(token);
                if ((packet = SstPacketBuilder.buildTokenPacket(tokenBytes)) == null) {
                    return null;
                } else {
                    k2 = exchangeKeyTcp(packet, k1Bytes, sstSocket, deviceInfo);
                    KeyManager.getInstance().saveTcpKey(sstSocket, k2);
                    return k2;
                }
            }
        }
    }

    private static String exchangeKeyTcp(byte[] packet, byte[] k1Bytes, SstSocket tcpSocket, DeviceInfo deviceInfo) throws SstException {
        String k2;
        try {
            tcpSocket.getOutputStream().write(packet);
            // The timeout is set after the write and governs the reads that follow.
            tcpSocket.setSoTimeout(5000);
            Logger.v("getKeyTcp 0 start tcpSocket:" + tcpSocket);
            Logger.v("getKeyTcp data length:" + packet.length);
            byte[] buffer = new byte[128];
            // The reply may come in several segments: read until all 72 bytes are in (-1 at end of stream).
            int len = DeviceSocket.readFully(tcpSocket, buffer, 72);
            Logger.d("sstdev", "getKeyTcp 1  len:" + len);
            // A short reply raises 11.
            if (len < 72) {
                throw new SstException(11);
            }
            PacketCodec codec = new PacketCodec();
            byte[] checkBytes = Arrays.copyOfRange(buffer, 0, len);
            // What decodeTcpPacket returns depends on device state: connected devices or those
            // with counter 0 get the raw reply back instead of a derived key.
            byte[] data = codec.decodeTcpPacket(checkBytes, deviceInfo, tcpSocket, k1Bytes);
            k2 = HexCodec.bytesToHex(data);
        } catch (SocketException e) {
            sleepThreeSeconds();
            Logger.i("getKeyTcp KEYAGREEMENT_FAIL tcpSocket:" + tcpSocket);
            throw new SstException(11);
        } catch(IOException e) {
            // SstException raised in the try, including from decodeTcpPacket, is re-thrown as a
            // new instance with the same code after the pause.
            if (e instanceof SstException) {
                SstException sstException = (SstException) e;
                Logger.i("getKeyTcp SstException：" + sstException.errorCode + " tcpSocket:" + tcpSocket);
                sleepThreeSeconds();
                throw new SstException(sstException.errorCode);
            }
            // Read timeout raises 113 with no pause.
            if (e instanceof SocketTimeoutException) {
                Logger.i("getKeyTcp RECVTIMEOUT tcpSocket:" + tcpSocket);
                throw new SstException(113);
            }
            Logger.i("Write or Read failed in SstTcpKeyAgreement" + e);
            throw new SstException(111);
        }
        return k2;
    }

    /**
     * An interrupt ends the sleep early and is only printed.
     */
    private static void sleepThreeSeconds() {
        Logger.v("mySleep 3000");
        try {
            Thread.sleep(3000);
            return;
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
