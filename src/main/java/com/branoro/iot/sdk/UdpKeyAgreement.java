/*
 * Derives a session key with a device over UDP, either from router credentials plus the device's
 * cipher key or from a cloud token and secret key. Both paths send a request packet to the
 * device's ip and wait for a reply from that address. The reply's framing is checked, and the
 * decrypted payload is XORed with the local secret; the result is stored on the DeviceInfo and
 * returned as hex.
 */
package com.branoro.iot.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

public final class UdpKeyAgreement {

    private SstPacketBuilder cryptoHelper;

    public UdpKeyAgreement() {
        cryptoHelper = new SstPacketBuilder();
    }

    public static String exchangeKeyWithDevice(KeyMaterial credentials, DeviceInfo device, int udpPort) throws SstException {
        byte[] deviceKey = HexCodec.hexToBytes(device.cipherKey);
        String r3Hex = SstPacketBuilder.makeR3(credentials.ssid, credentials.password, deviceKey);
        byte[] r1 = new byte[32];
        // A fresh 32-byte r1 is sent in the request and later XORed with the decrypted reply, so
        // each exchange yields a different key.
        new SecureRandom().nextBytes(r1);
        byte[] requestPacket = SstPacketBuilder.buildEncryptedPacket(r1, r3Hex);
        String sessionKey = sendKeyRequest(requestPacket, device, udpPort, r1);
        device.setKey(sessionKey);
        return sessionKey;
    }

    public static String exchangeKeyByToken(DeviceInfo device, int udpPort) throws SstException {
        // Without a token, nothing is sent and null is returned, leaving device.key unchanged.
        if (device.token == null) {
            Logger.error("Token is null");
            return null;
        }
        // On the token path, the cloud secret key takes r1's place as the XOR key.
        byte[] deviceKey = HexCodec.hexToBytes(device.secretKey);
        byte[] tokenData = SstPacketBuilder.buildTokenPacket(HexCodec.hexToBytes(device.token));
        String sessionKey = sendKeyRequest(tokenData, device, udpPort, deviceKey);
        device.setKey(sessionKey);
        return sessionKey;
    }

    private static String sendKeyRequest(byte[] encryptedPacket, DeviceInfo device, int udpPort, byte[] key) throws SstException {
        if (encryptedPacket == null) {
            return null;
        }
        String ip = device.ip;
        
        int localPort;
        DatagramSocket sendSocket = null;
        try {
            sendSocket = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(encryptedPacket, encryptedPacket.length, InetAddress.getByName(ip), udpPort);
            sendSocket.send(packet);
            // The local port is kept so the reply, addressed to the sending port, can be read on a
            // new socket bound to that port after the send socket closes.
            localPort = sendSocket.getLocalPort();
        } catch (UnknownHostException e) {
            Logger.error("KeyAgreement failed in SstUdpKeyAgreement:" + e.getMessage());
            throw new SstException(112);
        } catch (IOException e) {
            Logger.error("Udp Send failed in SstUdpKeyAgreement:" + e);
            throw new SstException(111);
        } finally {
            if (sendSocket != null) {
                sendSocket.close();
            }
        }
        DatagramSocket receiveSocket;


        try {
            receiveSocket = new DatagramSocket(localPort);
        } catch (SocketException e) {
            throw new SstException(112);
        }
        DatagramPacket receivePacket;

        try {
            receiveSocket.setSoTimeout(5000);
            byte[] bytes = new byte[128];
            receivePacket = new DatagramPacket(bytes, bytes.length);
            long startTime = new Date().getTime();

            while (true) {
                receiveSocket.receive(receivePacket);
                
                String senderIp = receivePacket.getAddress().getHostAddress();
                
                // Packets from other hosts are dropped; the 5-second overall limit is checked only
                // after such a packet, while each receive also times out after 5000 ms.
                if (ip.equals(senderIp)) break;
                if (new Date().getTime() - startTime > 5000) {
                    throw new SstException(113);
                }
            }

            byte[] response = Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength());
            // payload sits between an 8-byte header and a 16-byte trailer
            if (response.length < 16 + 8) {
                throw new SstException(110);
            }
            int payloadLength = response.length - 16 - 8;
            byte[] payload = new byte[payloadLength];
            System.arraycopy(response, 8, payload, 0, payloadLength);
            String ack = new String(payload);
            
            // The device signals rejection with the plain text ERROR, which clears the stored key
            // and fails with code 114.
            if ("ERROR".equals(ack)) {
                device.setKey(null);
                throw new SstException(114);
            }

            
            // Header byte 5 must be 1 before the reply is decrypted; any other value fails with
            // code 110.
            if (response[5] != 0x1) {
                throw new SstException(110);
            }
            
            byte[] decrypted = SstPacketBuilder.decryptUdpResponse(receivePacket, HexCodec.bytesToHex(key));
            byte[] keyBytes = HexCodec.xor(key, decrypted);
            
            String keyHex = HexCodec.bytesToHex(keyBytes);
            Logger.error("sstwzs", "getKey:***");
            return keyHex;
        } catch (SocketException e) {
            Log.i("kagreement", "In SstUdpKeyAgreement:" + e);
            throw new SstException(11);
        } catch (IOException e) {
            Log.i("kagreement", "In SstUdpKeyAgreement:" + e);
            // An SstException thrown in the try arrives here and keeps its code; a receive timeout
            // maps to 113 and other I/O errors to 111.
            if (e instanceof SstException) {
                throw new SstException(((SstException) e).errorCode);
            } else if (e instanceof SocketTimeoutException) {
                throw new SstException(113);
            } else {
                throw new SstException(111);
            }
        } finally {
            receiveSocket.close();
        }
    }
}
