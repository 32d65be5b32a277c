package com.branoro.iot.sdk;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * UDP socket of the device discovery: address reuse and SO_BROADCAST are switched on before it is bound to
 * the local port, so the send socket can reach a directed broadcast address and the fixed reply ports
 * (7083, 15000) can be shared.
 */
public final class BroadcastSocket extends DatagramSocket {

    /**
     * Marks a socket as a broadcast listener; BroadcastClient sets it to false on its send socket.
     */
    public boolean broadcast = true;

    /**
     * Binds to an ephemeral local port.
     */
    public BroadcastSocket() throws SocketException {
        this(0);
    }

    /**
     * @param port the local port; 0 binds an ephemeral port
     */
    public BroadcastSocket(int port) throws SocketException {
        // Created unbound (null address) so the options below take effect; address reuse must be
        // set before bind to apply.
        super((InetSocketAddress) null);
        setReuseAddress(true);
        setBroadcast(true);
        bind(new InetSocketAddress(port));
    }
}
