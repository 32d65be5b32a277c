/*
 * Sends UDP packets to port 6445 and hands received datagrams to listeners, all through one shared
 * instance. The first send binds a socket on a free local port. The shared receive loop, created
 * by addListener before or after that send, reads on that same socket, so replies to sent packets
 * reach its listeners. addPortListener binds extra sockets on fixed ports, each with its own
 * receive loop, and keeps them in a map keyed by local port. Every loop runs on a cached pool of
 * daemon threads, and stop closes the send socket and the shared loop so that the next send starts
 * over.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BroadcastClient {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final BroadcastClient INSTANCE = new BroadcastClient();
    /**
     * Made lazily by getExecutor when the first loop starts; a cached pool gives each running loop
     * its own thread.
     */
    volatile ExecutorService executor;
    private DatagramSocket socket;
    /**
     * Receive loops by local port: the send socket's port maps to the shared loop, and each
     * addPortListener port maps to its own loop.
     */
    private Map<Integer, ReceiveLoop> loops = new HashMap();
    /**
     * Shared loop for listeners added without a port; it is null until addListener runs and
     * becomes null again after stop.
     */
    private ReceiveLoop receiveLoop;

    private BroadcastClient() {
    }

    public static BroadcastClient getInstance() {
        return INSTANCE;
    }

    public final boolean send(DatagramPacket packet) {
        try {
            // The unlocked read serves the common case; the null check is repeated under the lock
            // so that two concurrent first sends create only one socket.
            DatagramSocket sendSocket = this.socket;
            if (sendSocket == null) {
                synchronized (this) {
                    if (this.socket == null) {
                        // Port 0 binds a free local port chosen by the system.
                        DatagramSocket newSocket = createSocket(0);
                        this.socket = newSocket;
                        ((BroadcastSocket) newSocket).broadcast = false;
                        // A loop that addListener made before any socket existed gets this socket
                        // now and starts reading.
                        if (this.receiveLoop != null) {
                            this.receiveLoop.socket = this.socket;
                            this.loops.put(this.socket.getLocalPort(), this.receiveLoop);
                            getExecutor().execute(this.receiveLoop);
                        }
                    }
                    sendSocket = this.socket;
                }
            }
            // On an IOException the stack trace is printed and send returns false.
            sendSocket.send(packet);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A loop added before the first send has no socket yet; send fills it in and starts it. A loop
     * added after it starts at once on the send socket.
     */
    public final synchronized boolean addListener(PacketListener packetListener) {
        if (this.receiveLoop == null) {
            this.receiveLoop = new ReceiveLoop(this.socket);
            if (this.socket != null) {
                this.loops.put(this.socket.getLocalPort(), this.receiveLoop);
                getExecutor().execute(this.receiveLoop);
            }
        }
        this.receiveLoop.addListener(packetListener);
        return true;
    }

    public final synchronized boolean stop() {
        // Loops added through addPortListener keep running; only the shared loop and the send
        // socket are torn down.
        if (this.receiveLoop != null) {
            this.receiveLoop.stop();
            this.receiveLoop = null;
        }
        if (this.socket != null) {
            // The map entry is dropped, so a later addPortListener on that port binds a new socket
            // instead of joining the stopped loop.
            this.loops.remove(Integer.valueOf(this.socket.getLocalPort()));
            this.socket.close();
            // The next send creates a fresh socket on a new free port.
            this.socket = null;
        }
        return true;
    }

    public final synchronized boolean addPortListener(int port, PacketListener listener) {
        // A port already in the map, including the send socket's port, joins the existing loop
        // instead of binding the port a second time.
        if (this.loops.containsKey(port)) {
            ReceiveLoop receiveLoop = this.loops.get(port);
            if (receiveLoop != null) {
                receiveLoop.addListener(listener);
                return true;
            } else {
                return false;
            }
        }
        try {
            // If binding the port fails, the exception is printed, the method returns false and
            // the map is left unchanged.
            DatagramSocket portSocket = createSocket(port);
            ReceiveLoop portLoop = new ReceiveLoop(portSocket);
            portLoop.addListener(listener);
            this.loops.put(port, portLoop);
            getExecutor().execute(portLoop);
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removing the last listener stops the loop and drops its map entry, so a later
     * addPortListener binds the port afresh.
     */
    public final synchronized boolean removePortListener(int port, PacketListener packetListener) {
        if (this.loops.containsKey(port)) {
            ReceiveLoop receiveLoop = this.loops.get(port);
            if (receiveLoop != null) {
                // Removing a listener that is not in the set changes nothing, and the call still
                // returns true.
                receiveLoop.listeners.remove(packetListener);
                boolean hasListeners;
                if ( receiveLoop.listeners.size() > 0) {
                    hasListeners = true;
                }else{
                	hasListeners= false;
                }
                if (!hasListeners) {
                    receiveLoop.stop();
                    this.loops.remove(port);
                }
                return true;
            }
        }
        return false;
    }

    private static DatagramSocket createSocket(int port) throws SocketException {
        // A port of zero or less means any free port.
        return port <= 0 ? new BroadcastSocket() : new BroadcastSocket(port);
    }

    private ExecutorService getExecutor() {
        // Every caller holds this object's lock, which keeps this lazy creation to one pool.
        if (this.executor == null) {
            this.executor = Executors.newCachedThreadPool(new BroadcastThreadFactory(this));
        }
        return this.executor;
    }

    // Directed broadcast address of the current Wi-Fi network, or 255.255.255.255 if unknown
    public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        // The loop below treats the lowest byte of these ints as the first address octet.
        DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if (dhcp == null) {
            return InetAddress.getByName("255.255.255.255");
        }
        int ipAddress = (dhcp.ipAddress & dhcp.netmask) | (~dhcp.netmask);
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) ((ipAddress >> (i * 8)) & 255);
        }
        InetAddress ip = InetAddress.getByAddress(address);
        return ip.getHostAddress().equals("0.0.0.0") ? InetAddress.getByName("255.255.255.255") : ip;
    }

    /**
     * Discovery target from the setting AppConfig.broadcastAddress: a non-empty host or address is used
     * as is; an empty setting falls back to the Wi-Fi broadcast address above.
     */
    public static InetAddress getBroadcastAddress(String address) throws UnknownHostException {
        if (!TextUtils.isEmpty(address)) {
            return InetAddress.getByName(address);
        }
        return getBroadcastAddress(AppConfig.getInstance().context);
    }

    public static DatagramPacket createPacket(byte[] data, InetAddress ip) {
        // Every packet built here goes to UDP port 6445 on the given address and carries the whole
        // array as its data.
        return new DatagramPacket(data, data.length, ip, 6445);
    }

    /**
     * Reads one socket until it is stopped and passes each datagram to every listener in turn, on
     * the loop's own thread.
     */
    final class ReceiveLoop implements Runnable {
        /**
         * Public so that send can fill it in when the loop was created before the first socket
         * existed.
         */
        public DatagramSocket socket;
        /**
         * Because the set is copy-on-write, listeners can be added or removed while run iterates
         * over it; adding the same listener twice keeps only one entry.
         */
        public final Set<PacketListener> listeners = new CopyOnWriteArraySet();
        private volatile boolean stopped;

        private ReceiveLoop(DatagramSocket datagramSocket) {
            this.socket = datagramSocket;
        }

        public final void run() {
            while (!this.stopped) {
                try {
                    // A new buffer is made each time, so a listener may keep the packet; a
                    // datagram longer than 1024 bytes is cut to that size.
                    DatagramPacket datagramPacket = new DatagramPacket(new byte[1024], 1024);
                    this.socket.receive(datagramPacket);
                    for (PacketListener listener : this.listeners) {
                        listener.onPacket(datagramPacket);
                    }
                } catch (IOException e) {
                    // Errors include the one raised when stop closes the socket; the stopped check
                    // then skips the pause and the loop ends.
                    e.printStackTrace();
                    if (!this.stopped) {
                        try {
                            // A one-second pause after any other error keeps a failing socket from
                            // spinning the thread.
                            TimeUnit.MILLISECONDS.sleep(1000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            if (this.socket != null) {
                this.socket.close();
            }
        }

        public final boolean addListener(PacketListener packetListener) {
            return this.listeners.add(packetListener);
        }

        public final void stop() {
            // The flag is set before the socket is closed, so the blocked receive fails and run
            // exits instead of retrying.
            if (!this.stopped) {
                this.stopped = true;
                if (this.socket != null) {
                    this.socket.close();
                }
            }
        }
    }

    public interface PacketListener {
        void onPacket(DatagramPacket datagramPacket);
    }
}
