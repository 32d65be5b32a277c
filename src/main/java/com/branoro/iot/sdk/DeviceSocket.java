/*
 * Keeps a TCP link to one device through an SstSocket. connect opens the socket. send writes a
 * message either unchanged or, when the socket is secure and its device has a nonzero counter, as
 * a header, an AES-encrypted body with a sequence number, and a hash. ReadLoop reads 8-byte
 * headers and their bodies, decodes them through the socket's packetCodec and passes the result to
 * listener. send and ReadLoop both act only while running is set. End of stream or a read error in
 * ReadLoop clears the flags, closes the socket, drops socket and listener, and calls onDisconnect
 * on the listener it held; disconnect does the same without the callback.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DeviceSocket {
    private final String tag = "DeviceSocket";

    public final int maxRetries = 3;
    /**
     * Volatile because ReadLoop reads it while disconnect or the teardown clears it.
     */
    volatile SocketListener listener = null;
    final String host;
    final int port;
    /**
     * Both flags are cleared by disconnect and by ReadLoop's teardown; only running gates send and
     * ReadLoop.
     */
    volatile boolean connected;
    volatile boolean running;
    /**
     * Replaced by every connect and set to null on teardown, so send and ReadLoop copy it into a
     * local before use.
     */
    SstSocket socket = null;

    public DeviceSocket(String host, int port) {
        // An empty host, or a port of zero or less, is rejected with an IllegalArgumentException.
        if (TextUtils.isEmpty(host) || port <= 0) {
            throw new IllegalArgumentException();
        }
        this.host = host;
        this.port = port;
        this.running = false;
        this.connected = false;
    }

    public final void disconnect() {
        Logger.e(tag, String.format(Locale.getDefault(), "Disconnect %s:%d ", this.host, this.port));
        // Clearing running ends ReadLoop's while loop, and closing the socket makes a blocked read
        // fail so that the loop can reach that check.
        this.connected = false;
        this.running = false;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.socket = null;
        this.listener = null;
    }

    public final boolean send(byte[] message) {
        if (this.running) {
            try {
                // Copied into a local because the field can be set to null during teardown; a null
                // socket here raises an exception that the catch below turns into a false return.
                SstSocket sstSocket = this.socket;
                Logger.d("SstSocketdev sendMSG:" + ByteUtils.toHexString(message));
                // This exception is caught by the catch of Exception below, so a null message also
                // just returns false.
                if (message == null) {
                    throw new IllegalArgumentException("Send message is null");
                }
                DeviceInfo deviceInfo;
                // A secure socket has three cases: a connected device, a device with a nonzero
                // counter that gets the encrypted frame, and a counter of zero that sends the
                // message unchanged.
                if (sstSocket.secureEnabled) {
                    byte[] sendBuf = null;
                    PacketCodec packetCodec = sstSocket.packetCodec;
                    deviceInfo = sstSocket.device;
                    // A connected device sends the message as is only when Defaults.enabled is
                    // set; otherwise sendBuf stays null, nothing is written and send returns false.
                    if (deviceInfo.connected) {
                        if (Defaults.enabled) {
                            sendBuf = message;
                        }
                    } else if (deviceInfo.counter != 0) {
                        // Frame: 6-byte header, encrypted (sequence + message), SHA-256 over header and padded plain text
                        byte[] sequencedMessage = new byte[(message.length + 2)];
                        // The count is incremented before use, so each encrypted message carries
                        // the next count in its first two plain bytes.
                        sstSocket.setSendCount(sstSocket.sendCount + 1);
                        int sendCount = sstSocket.sendCount;
                        Log.d("sstSocket send count = " + Integer.toString(sendCount), "socket = " + sstSocket.hashCode());
                        System.arraycopy(PacketCodec.toTwoBytes(sendCount), 0, sequencedMessage, 0, 2);
                        System.arraycopy(message, 0, sequencedMessage, 2, message.length);
                        // The header is built from the bare message, without the two count bytes.
                        byte[] buildHeader = packetCodec.buildHeader(message);
                        AesCipher.getInstance();
                        byte[] padToBlock = AesCipher.padToBlock(sequencedMessage);
                        byte[] hashInput = new byte[(padToBlock.length + 6)];
                        System.arraycopy(buildHeader, 0, hashInput, 0, 6);
                        System.arraycopy(padToBlock, 0, hashInput, 6, padToBlock.length);
                        // The hash covers the header and the padded plain text, not the cipher
                        // text.
                        byte[] sha256 = Sha256Verifier.sha256(hashInput);
                        String keyByTcpSocket = KeyManager.getInstance().getKeyByTcpSocket(sstSocket);
                        // Without a key for this socket sendBuf stays null and nothing is
                        // written.
                        if (keyByTcpSocket == null) {
                            Logger.e("key is null, \u65e0\u6cd5\u8fdb\u884c\u79d8\u94a5\u534f\u5546");
                        } else {
                            // The socket's key is stored as a hex string and turned into key bytes
                            // here.
                            byte[] encryptAES = AesCipher.encryptAES(padToBlock, HexCodec.hexToBytes(keyByTcpSocket));
                            // Example: a 10-byte message becomes 12 sequenced bytes, which are
                            // padded and encrypted, then sent as 6 header bytes, the cipher text
                            // and the hash.
                            sendBuf = new byte[(((encryptAES.length + 6) + sha256.length))];
                            System.arraycopy(buildHeader, 0, sendBuf, 0, 6);
                            System.arraycopy(encryptAES, 0, sendBuf, 6, encryptAES.length);
                            System.arraycopy(sha256, 0, sendBuf, encryptAES.length + 6, sha256.length);
                        }
                    } else {
                        sendBuf = message;
                    }
                    if (sendBuf != null) {
                        sstSocket.getOutputStream().write(sendBuf);
                    } else {
                        Logger.e("sendBuf is null");
                        return false;
                    }
                } else {
                    // A socket without security enabled writes the message as is.
                    sstSocket.getOutputStream().write(message);
                }
                return true;
            } catch (IOException e) {
                // Both catches log the message and fall through to return false; running and the
                // socket stay as they were.
                e.printStackTrace();
                Logger.d(tag, String.format(Locale.getDefault(), "Send data %s failed, %s", ByteUtils.toHexString(message), e.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d(tag, String.format(Locale.getDefault(), "Send data %s failed, %s", ByteUtils.toHexString(message), e.toString()));
            }
        }
        return false;
    }

    final int connect(String host, int port, int timeout) {
        try {
            // A new SstSocket replaces the field even when the connect below fails; running and
            // connected are not changed here.
            this.socket = new SstSocket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
            // Returns 0 on success, -1 when sstConnect reports failure and -2 when it throws.
            if (this.socket.sstConnect(inetSocketAddress, timeout)) {
                // Keep-alive is set only on a socket that connected.
                this.socket.setKeepAlive(true);
                Logger.d(tag, String.format(Locale.getDefault(), "Connect %s:%d success", host, port));
                return 0;
            }
            Logger.d(tag, String.format(Locale.getDefault(), "Connect %s:%d failed", host, port));
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d(tag, String.format(Locale.getDefault(), "Connect %s:%d failed,%s", host, port, e.toString()));
            return -2;
        }
    }

    /**
     * Reads until len bytes are in; returns len, or -1 when the stream ends first.
     */
    static int readFully(SstSocket sstSocket, byte[] buffer, int len) throws IOException {
        int total = 0;
        // The loop is needed because one read may deliver fewer bytes than requested; a
        // zero-length request returns 0 at once.
        while (total < len) {
            int read = sstSocket.getInputStream().read(buffer, total, len - total);
            if (read == -1) {
                // Bytes already read stay in buffer, but callers see only -1.
                return -1;
            }
            total += read;
        }
        return total;
    }

    public interface SocketListener {
        void onDisconnect();

        void onReceive(byte[] data);
    }

    /**
     * Reads one packet per pass until running is cleared: an 8-byte header, then a body whose
     * length comes from the header when the header has the codec's magic, or up to 1016 bytes
     * otherwise.
     */
    final class ReadLoop implements Runnable {

        public final void run() {
            DeviceSocket deviceSocket = DeviceSocket.this;
            while (deviceSocket.running) {
                try {
                    int read;
                    SstSocket closingSocket;
                    // Holds the decoded packet, which must fit in its 1024 bytes.
                    byte[] recvBuf = new byte[1024];
                    // Read once per pass, so a socket replaced or cleared in the meantime does not
                    // affect the current packet.
                    SstSocket currentSocket = deviceSocket.socket;
                    byte[] header = new byte[8];
                    // A header split over several reads is read on to its 8 bytes.
                    read = readFully(currentSocket, header, 8);
                    int dataLength = -1;
                    readPacket:
                    {
                        // Only end of stream leaves dataLength at -1, which triggers the teardown
                        // below.
                        if (read == -1) {
                            Logger.d("receive len == -1, socket = " + currentSocket + " len = " + read);
                        } else if (read < 8) {
                            Logger.d("receive len <= SstSetting.HEAD_LENGTH, socket = " + currentSocket + " len = " + read);
                            dataLength = 0;
                        } else {
                            int bodyLength;
                            // Example: header bytes 2 and 3 of 0x01 0x2C give a 300-byte body,
                            // which is read in full; 0x04 0x00 gives 1024, which with the 8-byte
                            // header is more than the buffer holds, so the body is dropped.
                            if (currentSocket.packetCodec.hasMagic(header)) {
                                PacketHeader packetHeader = new PacketHeader("tcp");
                                // body length is stored big-endian in header bytes 2..3
                                byte[] lengthBytes = new byte[2];
                                System.arraycopy(header, 2, lengthBytes, 0, 2);
                                // The masks undo sign extension of the signed bytes: 0xFF in byte
                                // 3 adds 255, not -1.
                                bodyLength = ((lengthBytes[0] << 8) & 65280) | (lengthBytes[1] & 255);
                                // The header plus body must fit the 1024-byte receive buffer; a
                                // larger packet is read off the stream and dropped as empty.
                                if ((bodyLength + read) > 1024) {
                                    Logger.d("recvBuf \u6570\u636e\u957f\u5ea6\u4e0d\u591f\uff0c\u9700\u8981: 1024" + read);
                                    // Reading the oversized body off the stream keeps the next
                                    // header aligned; the listener then receives an empty array
                                    // for this packet.
                                    readFully(currentSocket, new byte[bodyLength], bodyLength);
                                    dataLength = 0;
                                    break readPacket;
                                }
                            } else {
                                // Without magic the body length is unknown, so one read takes
                                // whatever is available, up to 1016 bytes.
                                bodyLength = 1024 - read;
                            }
                            byte[] body = new byte[bodyLength];
                            // A body of known length is read on to that length, as the header is.
                            dataLength = currentSocket.packetCodec.hasMagic(header)
                                    ? readFully(currentSocket, body, bodyLength)
                                    : currentSocket.getInputStream().read(body, 0, bodyLength);
                            // dataLength is -1 if the body read hits end of stream, which tears the
                            // link down below.
                            if (dataLength >= 0) {
                                byte[] packet = new byte[(dataLength + 8)];
                                System.arraycopy(header, 0, packet, 0, 8);
                                System.arraycopy(body, 0, packet, 8, dataLength);
                                // The decoder gets header and body joined again as one array,
                                // together with the socket and its device.
                                byte[] decodeTcpPacket = currentSocket.packetCodec.decodeTcpPacket(packet, currentSocket.device, currentSocket, null);
                                if (decodeTcpPacket == null || decodeTcpPacket.length <= 0) {
                                    // A null or empty decode still reaches the listener, as an
                                    // empty array.
                                    dataLength = 0;
                                } else {
                                    System.arraycopy(decodeTcpPacket, 0, recvBuf, 0, decodeTcpPacket.length);
                                    dataLength = decodeTcpPacket.length;
                                }
                            } else {
                                Logger.d("receive len <= 0, socket = " + currentSocket.hashCode());
                            }
                        }
                    }
                    // Any dataLength of zero or more is delivered; only -1 tears the link down.
                    if (dataLength >= 0) {
                        byte[] copyOfRange = Arrays.copyOfRange(recvBuf, 0, dataLength);
                        Logger.v("ReadData: " + ByteUtils.toHexString(copyOfRange));
                        SocketListener socketListener = deviceSocket.listener;
                        if (socketListener != null) {
                            socketListener.onReceive(copyOfRange);
                        }
                    } else {
                        Logger.v("ReadData failed as read lent is -1,ip:" + deviceSocket.host);
                        // Teardown clears both flags so the loop ends, closes the socket, clears
                        // socket and listener, then calls onDisconnect once on the listener read
                        // before clearing.
                        deviceSocket.connected = false;
                        deviceSocket.running = false;
                        closingSocket = deviceSocket.socket;
                        if (closingSocket != null) {
                            try {
                                closingSocket.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                        SocketListener closedListener = deviceSocket.listener;
                        deviceSocket.socket = null;
                        deviceSocket.listener = null;
                        if (closedListener != null) {
                            closedListener.onDisconnect();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Logger.v("ReadData: SocketTimeoutException" + e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException interrupted) {
                        interrupted.printStackTrace();
                    }
                } catch (IOException e) {
                    // Any other read error tears the link down the same way as end of stream.
                    Logger.v("ReadData: IOException " + e.getMessage());
                    deviceSocket.connected = false;
                    deviceSocket.running = false;
                    SstSocket closingSocket = deviceSocket.socket;
                    if (closingSocket != null) {
                        try {
                            closingSocket.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    SocketListener closedListener = deviceSocket.listener;
                    deviceSocket.socket = null;
                    deviceSocket.listener = null;
                    if (closedListener != null) {
                        closedListener.onDisconnect();
                    }
                }
            }
        }
    }
}
