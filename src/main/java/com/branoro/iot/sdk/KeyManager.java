/*
 * Singleton holding the key-agreement helpers, optional router credentials and a map from TCP
 * socket hash codes to session keys. getKeyByTcpSocket returns the cached key for a socket or runs
 * a new agreement. saveTcpKey and clearTcpKeyBySocket maintain the map. sendUdpKeyToCloud stores a
 * cloud token and secret key on a device, and decryptKey derives a 16-byte key from hex input.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class KeyManager {
    public KeyMaterial credentials;
    public UdpKeyAgreement udpAgreement;
    private SstKeyAgreement tcpAgreement;
    /**
     * Keys are socket hashCode values, so a key is found only through the same socket object or
     * one with an equal hash.
     */
    private ConcurrentHashMap<Integer, String> tcpKeys;

    private static volatile KeyManager instance = null;

    private KeyManager() {
        this.udpAgreement = new UdpKeyAgreement();
        this.tcpAgreement = new SstKeyAgreement();
        this.tcpKeys = new ConcurrentHashMap<>();
    }

    public static KeyManager getInstance() {
        if (instance == null) {
            synchronized(KeyManager.class) {
                if (instance == null) {
                    instance = new KeyManager();
                }
            }
        }

        return instance;
    }

    public final String getKeyByTcpSocket(SstSocket socket) throws SstException {
        String ip = socket.getInetAddress().getHostAddress();
        int socketId = socket.hashCode();
        String result = null;

        String found;
        for(Iterator<Integer> iterator = ((AbstractMap<Integer, String>)this.tcpKeys).keySet().iterator(); iterator.hasNext(); result = found) {
            Integer keySocketId = iterator.next();
            found = result;
            // Comparing an Integer with an int unboxes it, so this is a value comparison; the loop
            // runs over every entry and carries the matching key to the end.
            if (keySocketId == socketId) {
                found = tcpKeys.get(keySocketId);
            }
        }

        DeviceInfo device = DeviceRegistry.getInstance().findByIp(ip);
        Logger.debug("getKeyByTcpSocket device : " + device + " isGotR3:" + device.gotR3);
        if (result == null) {
            // Once gotR3 is set, the token-based agreement is used; before that, agreement uses
            // the router credentials.
            result = device.gotR3 ? SstKeyAgreement.doKeyAgreeTcp(device, socket) : SstKeyAgreement.doKeyAgreeWifi(this.credentials, device, socket);
        }

        return result;
    }

    public static String decryptKey(String encryptedKeyHex) {
        byte[] encryptedKey = ByteUtils.decode(ByteUtils.hexToBytes(encryptedKeyHex));
        byte[] result = null;

        try {
            // Input that is not hex (a decimal device id of odd length) gives no key instead of an NPE.
            result = encryptedKey == null ? null : Sha256Verifier.sha256(encryptedKey);
        } catch (SstException e) {
            e.printStackTrace();
        }

        // The 32-byte SHA-256 digest is folded into 16 bytes by XOR of its two halves and returned
        // as hex; with no digest, null is passed to bytesToHex.
        return HexCodec.bytesToHex(result != null ? HexCodec.xor(Arrays.copyOfRange(result, 0, 16), Arrays.copyOfRange(result, 16, 32)) : null);
    }

    static boolean sendUdpKeyToCloud(DeviceInfo device) {
        if (device != null && !TextUtils.isEmpty(device.sn) && !TextUtils.isEmpty(device.udpId)) {
            // The token request runs on the calling thread, and its response is read right away.
            ApiResponse<TokenListResponse> response = new ApplianceApi().getToken(device.udpId).execute(null);
            if (response.getResponse().isSuccess()) {
                Logger.error("sendToCloudBySDK isSuccess");
                Iterator<TokenListResponse.TokenEntry> iterator = response.getResponse().data.tokenlist.iterator();

                while(iterator.hasNext()) {
                    TokenListResponse.TokenEntry entry = iterator.next();
                    // Only the entry whose udpId matches the device's is applied: its key becomes
                    // secretKey, its token is stored and gotR3 is set, which moves later TCP
                    // agreements to the token path.
                    if (device.udpId.equals(entry.udpId)) {
                        device.setSecretKey(entry.key);
                        device.setToken(entry.token);
                        device.setUdpId(entry.udpId);
                        device.setGotR3(true);
                        return true;
                    }
                }

                Logger.error("sendToCloudBySDK abd udpKeyId");
                return false;
            } else {
                Logger.error("sendToCloudBySDK failed " + response.getResponse().msg + "--" + response.getResponse().code);
                return true;
            }
        } else {
            Logger.error("udpKeyIdS.isEmpty()");
            return false;
        }
    }

    public final void saveTcpKey(SstSocket socket, String key) {
        if (!TextUtils.isEmpty(key) && socket != null) {
            Integer socketId = socket.hashCode();
            Logger.error("保存秘钥soket = " + socketId, "key = ***");
            this.tcpKeys.put(socketId, key);
            // Send and receive counters restart at -1 whenever a new key is stored, so numbering
            // begins again under that key.
            resetSocketIds(socket);
        } else {
            Logger.debug("tcpKey == null || tcpKey.isEmpty() || socket == null");
        }
    }

    private static void resetSocketIds(SstSocket socket) {
        socket.setSendCount(-1);
        socket.setRecvCount(-1);
    }

    public final void clearTcpKeyBySocket(SstSocket socket) {
        if (socket == null) {
            Logger.debug("socket == null");
        } else {
            int socketId = socket.hashCode();
            Iterator<Integer> iterator = ((AbstractMap<Integer, String>)this.tcpKeys).keySet().iterator();

            while(iterator.hasNext()) {
                Integer keySocketId = iterator.next();
                Logger.debug("clearTcpKeyBySocket hashCode = " + keySocketId);
                // The ConcurrentHashMap key view's iterator tolerates concurrent changes; the
                // method returns after removing the first match and resetting that socket's
                // counters.
                if (keySocketId == socketId) {
                    resetSocketIds(socket);
                    this.tcpKeys.remove(keySocketId);
                    return;
                }
            }

        }
    }
}
