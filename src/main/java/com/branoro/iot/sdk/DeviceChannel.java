/*
 * Owns the connection to one device, identified by serial number and token. connect() replaces any
 * stale DeviceSocket and queues a ConnectTask, which later calls dispatchConnected or
 * dispatchConnectFailed. On connect, a DeviceSession keep-alive is started over the socket if
 * enabled, and each connection listener gets its own notify task on ThreadPools' single-thread
 * executor. Public lifecycle methods synchronize on the channel, while ConnectTask serializes its
 * attempts on the separate lock object. disconnect() stops the session, drops the socket and
 * empties pendingData.
 */
package com.branoro.iot.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DeviceChannel {
    public final String deviceSn;

    public String host;

    private int port;

    public String token;

    /**
     * Connect timeout in milliseconds passed to each ConnectTask attempt; 3000 by default and not
     * changed in this class.
     */
    int timeoutMs;

    public DeviceSocket socket;

    /**
     * True from connect() until ConnectTask finishes or disconnect() runs; volatile because
     * ConnectTask reads it on a pool thread.
     */
    volatile boolean connecting;

    private final String TAG = "DeviceChannel";

    /**
     * ConnectTask holds this around its attempts, so two tasks for this channel never attempt at
     * once; public methods lock the channel itself instead.
     */
    final Object lock = new Object();

    /**
     * Keep-alive session bound to the current socket; set to null by disconnect() and when
     * keep-alive is turned off.
     */
    public volatile DeviceSession keepAlive;

    private volatile boolean keepAliveEnabled;

    final Set<ConnectionListener> connectionListeners;
    final Set<DataListener>       dataListeners;

    private DeviceSocket.SocketListener socketListener = new ChannelSocketListener(this);

    private DeviceSession.KeepAliveListener keepAliveListener = new ChannelKeepAliveListener(this);

    public DeviceChannel(String deviceSn, String token) {
        this.token  = token;
        this.deviceSn = deviceSn;
        this.connectionListeners = new CopyOnWriteArraySet<>();
        this.dataListeners = new CopyOnWriteArraySet<>();
        this.timeoutMs = 3000;
        this.keepAliveEnabled = true;
        this.pendingData = new byte[0];
    }

    public final void setKeepAlive(boolean isEnabled) {
        // XOR skips the call when the flag already has the requested value, so repeated calls
        // neither restart nor stop a session.
        if (keepAliveEnabled ^ isEnabled) {
            keepAliveEnabled = isEnabled;
            if (keepAliveEnabled) {
                // Enabling while disconnected only records the flag; dispatchConnected() starts
                // the session on the next successful connect.
                if (isConnected() && keepAlive == null) {
                    keepAlive = new DeviceSession(socket, deviceSn, token);
                    keepAlive.listener = keepAliveListener;
                    keepAlive.start();
                }
            } else if (keepAlive != null) {
                keepAlive.stop();
                keepAlive = null;
            }
        }
    }

    public final boolean addConnectionListener(ConnectionListener listener) {
        // Null is refused, and because the set is a CopyOnWriteArraySet a listener already present
        // is not added twice; dispatch loops iterate over a snapshot.
        return listener != null && connectionListeners.add(listener);
    }

    public final boolean removeConnectionListener(ConnectionListener listener) {
        return listener != null && connectionListeners.remove(listener);
    }

    public final boolean addDataListener(DataListener listener) {
        return listener != null && dataListeners.add(listener);
    }

    public final boolean removeDataListener(DataListener listener) {
        return listener != null && dataListeners.remove(listener);
    }

    public final void setToken(String token) {
        this.token = token;
        if (keepAlive != null) {
            keepAlive.token = token;
        }
    }

    public final synchronized void connect(final String host, final int port) {
        if (socket != null) {
            // A request for the same host and port is ignored while that socket is running,
            // mid-attempt or still connecting; any other existing socket is closed first, so two
            // identical calls in a row start only one ConnectTask.
            if (socket.host.equals(host) && socket.port == port
                    && (socket.running || socket.connected || connecting)) {
                return;
            } else {
                socket.disconnect();
                socket = null;
                connecting = false;
            }
        }
        this.host = host;

        this.port = port;

        // Must be assigned before the task is queued, because ConnectTask captures channel.socket
        // on entry and works only while the channel still holds that object.
        socket = new DeviceSocket(host, port);

        socket.listener = socketListener;

        connecting = true;
        ThreadPools.getCachedThreadExecutor().execute(new ConnectTask(this));
    }

    /**
     * Writes the packet on the current socket (8370-framed or plain, as the socket's device needs).
     *
     * @return the number of packet bytes handed to the socket, or -1 when there is no running socket,
     * no packet or the write failed
     */
    public final int sendData(Packet packet) {
        // Reading the field once means the check and the send use the same socket even if
        // disconnect() nulls the field meanwhile.
        DeviceSocket current = socket;
        if (current == null || !current.running || packet == null) {
            return -1;
        }
        byte[] bytes = packet.toBytes();
        return current.send(bytes) ? bytes.length : -1;
    }

    public final synchronized boolean isConnected() {
        // True only while the socket's running flag is set, which ConnectTask sets after a
        // successful attempt.
        return socket != null && socket.running;
    }

    public final synchronized void disconnect() {
        connecting = false;
        if (keepAlive != null) {
            keepAlive.stop();
            keepAlive = null;
        }
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        // Same empty array the constructor sets, so a later connection starts without bytes kept
        // from this one.
        pendingData = new byte[0];
    }

    final void dispatchConnected() {
        // Stops any session from an earlier connection first, so a reconnect does not leave an old
        // keep-alive running beside the new one.
        if (keepAlive != null) {
            keepAlive.stop();
            keepAlive = null;
        }
        if (keepAliveEnabled) {
            keepAlive = new DeviceSession(socket, deviceSn, token);
            keepAlive.listener = keepAliveListener;
            keepAlive.start();
        }
        for (ConnectionListener listener : connectionListeners) {
            ThreadPools.getSingleThreadExecutor().execute(new NotifyConnectedTask(this, listener));
        }
    }

    final void dispatchConnectFailed(int errorCode) {
        // Resets the channel before listeners are told, so isConnected() is already false when
        // onConnectFailed runs unless connect() was called again in between.
        disconnect();
        for (ConnectionListener listener : connectionListeners) {
            ThreadPools.getSingleThreadExecutor().execute(
                    new NotifyConnectFailedTask(this, listener, errorCode));
        }
    }

    // Tears the channel down and tells every connection listener it was disconnected.
    static void dispatchDisconnected(DeviceChannel channel) {
        channel.disconnect();
        for (ConnectionListener listener : channel.connectionListeners) {
            ThreadPools.getSingleThreadExecutor().execute(new NotifyDisconnectedTask(channel, listener));
        }
    }

    /**
     * Each event reaches each listener through its own task on ThreadPools' single-thread
     * executor, not on ConnectTask's thread.
     */
    public static interface ConnectionListener {
        public void onConnected(DeviceChannel deviceChannel);

        public void onConnectFailed(DeviceChannel deviceChannel, int errorCode);

        public void onDisconnected(DeviceChannel deviceChannel);
    }

    public static interface DataListener {
        public void onDataReceived(DeviceChannel deviceChannel, Packet packet);
    }

    byte[] pendingData;
}
