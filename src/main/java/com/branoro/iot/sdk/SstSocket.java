/*
 * Socket subclass carrying per-connection protocol state: send and receive counters that wrap mod
 * 65535, the device record, and a key-ready flag. sstConnect opens the connection, looks up the
 * device by IP and decides from its flags whether the socket is usable. close removes the socket's
 * key from KeyManager.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public final class SstSocket extends Socket {
    public int recvCount;
    public int sendCount;
    public DeviceInfo device;

    private volatile boolean keyReady = false;
    public PacketCodec packetCodec = new PacketCodec();

    private KeyManager keyManager = KeyManager.getInstance();
    private DeviceRegistry deviceRegistry;
    public boolean secureEnabled;

    public SstSocket() {
        this.deviceRegistry = DeviceRegistry.getInstance();
        this.secureEnabled = true;
    }

    public final synchronized void setSendCount(int count) {
        Logger.d("socket = " + this.hashCode() + ". setSendCount = " + count);
        // Wraps into 0..65534; e.g. 65535 becomes 0.
        this.sendCount = count % 65535;
    }

    public final synchronized void setRecvCount(int count) {
        // decodeTcpPacket's wrap case relies on 65534 being the largest stored value.
        this.recvCount = count % 65535;
    }

    private synchronized void setKeyReady(boolean keyReady) {
        this.keyReady = keyReady;
    }

    public final boolean sstConnect(SocketAddress endpoint, int timeout) throws IOException {
        this.setKeyReady(false);
        super.connect(endpoint, timeout);
        if (!this.isConnected()) {
            Logger.d("连接失败");
            return false;
        }
        String deviceIp = ((InetSocketAddress) endpoint).getAddress().getHostAddress();
        this.device = this.deviceRegistry.findByIp(deviceIp);
        Logger.i("sstdev", "sstConnect deviceIp:" + deviceIp + " Device:" + this.device);
        // The device must already be in DeviceRegistry under this IP, for instance through
        // decodeUdpPacket; otherwise 115 is raised with the TCP connection left open.
        if (this.device == null) {
            throw new SstException(115);
        }
        Logger.i("sstdev", "sstConnect isLegacy:" + this.device.connected + " status:" + this.device.counter);

        // Devices flagged connected are allowed only when Defaults.enabled, else 401.
        if (this.device.connected) {
            if (!Defaults.enabled) {
                throw new SstException(401);
            }
            this.setKeyReady(true);
            return this.isConnected();
        }

        // Counter 0 is accepted without a key. Counter 1 needs a key already stored for this
        // socket, and returns false without one. Any other value raises 400.
        switch (this.device.counter) {
            case 0:
                break;

            case 1:
                Logger.d("Before KeyManager.getKeyByTcpSocket, socket = " + this.hashCode());
                String key = this.keyManager.getKeyByTcpSocket(this);
                Logger.d("End KeyManager.getKeyByTcpSocket, socket = " + this.hashCode() + "   key empty: " + TextUtils.isEmpty(key));
                if (TextUtils.isEmpty(key)) {
                    return false;
                }
                break;

            default:
                throw new SstException(400);
        }

        this.setKeyReady(true);
        return this.isConnected();
    }

    @Override
    public final void close() throws IOException {
        // The key is removed before closing so it can no longer be found for this socket.
        this.keyManager.clearTcpKeyBySocket(this);
        this.keyReady = false;
        super.close();
    }
}
