/*
 * Stand-in for the appliance (its Wi-Fi module) on loopback; no device code is rebuilt here.
 * It answers UDP discovery on 127.0.0.1:6445 (or the loopback address in "standin.host") with its own address 127.0.0.1 and TCP port, runs a
 * TCP server on 127.0.0.1 (ephemeral port) speaking the "8370" key agreement and framing, or raw
 * "5A5A" packets when the SDK talks raw, and answers each request type with type|0x8000 and the
 * same message id. Appliance frames (0xAA...) are answered plainly: the frame comes back as the
 * reply, except the basic-info query (command 0xA0), which reports this device's type and
 * sub type. The cloud stand-in reaches it as its DeviceLink. Packets, frames, AES and SHA-256
 * are the SDK's own classes, so byte order, compression and signing agree with the SDK. In multicast
 * mode it listens for the SDK's stream on loopback (listenStream). It sends nothing but replies to
 * loopback peers.
 */
package standin;

import com.branoro.iot.sdk.AesCipher;
import com.branoro.iot.sdk.ByteUtils;
import com.branoro.iot.sdk.CryptoUtils;
import com.branoro.iot.sdk.Frame;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.Packet;
import com.branoro.iot.sdk.Sha256Verifier;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DeviceStandIn implements CloudServer.DeviceLink {
    /** The SDK's discovery port (BroadcastClient.createPacket). */
    public static final int DISCOVERY_PORT = 6445;
    private static final String TAG = "DeviceStandIn";
    private static final byte[] MAGIC = {(byte) 0x83, 0x70};

    /** Serial number, sent as 32 ASCII bytes (zero padded). */
    public volatile String sn = "0000000000000000000000000000SI01";
    /** The SSID of the device's own access point; discovery always reports it. */
    public volatile String ssid = "standin_ac_0001";
    public volatile byte type = (byte) 0xAC;
    public volatile short subType = 0;
    public volatile byte[] mac = {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
    /** 130 is what the LAN scan (DeviceTypeFilter) accepts. */
    public volatile int udpVersion = 130;
    /** The secret checked by message 0x75; null = none set yet, the first 0x75 sets it. */
    public volatile String secretKey;
    /** Reported as "configured" in discovery. */
    public volatile boolean activated;
    /** Router credentials: learned from 0x70/0x68 or {@link #learnRouter}; they key the Wi-Fi handshake. */
    public volatile String routerSsid;
    public volatile String routerPassword;
    /** Cloud token (hex) and key (hex) for the token handshake; the cloud hands the SDK the same pair. */
    public volatile String token;
    public volatile String key;
    /**
     * 16-byte udpId as 32 hex digits. Null (default): discovery replies are plain 5A5A packets, so the
     * SDK talks raw 5A5A over TCP. Set: replies are wrapped in the 8370 UDP form (low nibble F) with
     * this udpId as trailer, the SDK asks the cloud for token and key, and TCP uses the token handshake.
     */
    public volatile String udpId;
    /** 16-byte random code from the last 0x70, echoed in discovery for config matching. */
    public volatile byte[] randomCode = new byte[16];
    /** Set by message 0x81 (switch to station mode). */
    public volatile boolean station;
    /** Told about every request, after the reply was built. */
    public volatile Listener listener;
    /**
     * The Wi-Fi the device is on: its own AP SSID in access-point mode; after 0x81 (station mode) it
     * joins the router learned from 0x68/0x70 and reports itself to {@link #cloud}. Null (default):
     * reachable whatever network the phone is on.
     */
    public volatile String network;
    /** The Wi-Fi the phone is on, kept by the phone's Wi-Fi stand-in; discovery is answered only when it is {@link #network}. */
    public volatile String phoneNetwork;
    /** The cloud the device reports to once it is on the router (appliance/sn/apExists finds it then). */
    public volatile CloudServer cloud;
    /**
     * The network the phone is on as {ssid, bssid, password (null = open)}, kept by the phone's Wi-Fi
     * stand-in: what the multicast stream carries besides its random bytes (see {@link #listenStream}).
     */
    public volatile String[] phoneRouter;
    /** The BSSID of the router learned in multicast mode. */
    public volatile String routerBssid;

    private volatile byte[] idBytes = new byte[6];
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final SecureRandom random = new SecureRandom();
    private ExecutorService pool;
    private DatagramSocket udp;
    private ServerSocket server;
    private volatile Selector streamSelector;

    /** Sees each request the device answered: message type and its (decompressed) payload. */
    public interface Listener {
        void onMessage(DeviceStandIn device, int type, byte[] payload);
    }

    /** Device id in the SDK's string form (as DeviceScanReceiver formats it). */
    public String getId() {
        return ByteUtils.formatDeviceId(ByteUtils.toHexString(idBytes));
    }

    public void setId(String id) {
        byte[] b = ByteUtils.deviceIdToBytes(ByteUtils.parseDeviceId(id));
        idBytes = Arrays.copyOf(b, 6);
    }

    public int getTcpPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** What the device learns when it is given the router (AP config message, or a config flow's hook). */
    public void learnRouter(String routerSsid, String routerPassword) {
        this.routerSsid = routerSsid;
        this.routerPassword = routerPassword;
    }

    public synchronized void start() throws IOException {
        if (pool != null) {
            return;
        }
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
        InetAddress lo = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1"));
        server = new ServerSocket(0, 8, lo);
        udp = new DatagramSocket(new InetSocketAddress(lo, DISCOVERY_PORT));
        pool.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop(server);
            }
        });
        pool.execute(new Runnable() {
            @Override
            public void run() {
                discoveryLoop(udp);
            }
        });
        Logger.i(TAG, "listening udp " + DISCOVERY_PORT + ", tcp " + server.getLocalPort());
    }

    public synchronized void stop() {
        if (pool == null) {
            return;
        }
        closeStream();
        udp.close();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Link l : links) {
            l.close();
        }
        pool.shutdownNow();
        pool = null;
    }

    /** Pushes an unsolicited status packet (type 0x40) carrying the given appliance bytes to every connected SDK. */
    public void pushStatus(byte[] frame) {
        byte[] m = Packet.create(frame, (short) 0x40, Packet.nextId(), getId(), false, false).toBytes();
        for (Link l : links) {
            l.send(m);
        }
    }

    /**
     * Answers one 5A5A request packet; returns the reply packet bytes, or null when the bytes are no
     * request (unparsable, or already a reply). Also the path for cloud-relayed packets.
     */
    public byte[] answer(byte[] request) {
        Packet req = request == null ? null : Packet.parse(request);
        if (req == null || (req.sequence & 0x8000) != 0) {
            return null;
        }
        int msgType = req.sequence & 0xFFFF;
        byte[] p = req.payload == null ? new byte[0] : req.payload;
        byte[] reply = reply(msgType, p);
        int flags = request[3];
        Packet out = Packet.create(reply, (short) (msgType | 0x8000), req.messageId, getId(),
                (flags >> 4 & 0xF) == 1, (flags & 0xF) == 1);
        Listener l = listener;
        if (l != null) {
            l.onMessage(this, msgType, p);
        }
        return out == null ? null : out.toBytes();
    }

    /** The cloud's path to this device: a packet for this device id is answered as if it came over TCP. */
    @Override
    public byte[] transmit(String applianceId, byte[] packet) throws IOException {
        byte[] r = applianceId == null || applianceId.equals(getId()) ? answer(packet) : null;
        if (r == null) {
            throw new IOException("device " + getId() + " does not answer " + applianceId);
        }
        return r;
    }

    /**
     * Multicast ("smart config") mode: the module is on no network and listens for the stream the SDK's
     * MulticastSender sends to PREFIX.topic.a.b:port, the values being in the address. A Java socket is
     * not told a datagram's destination, so only the values with few candidate addresses are read, each
     * candidate on its own channel: the two random bytes (PREFIX.18.r.r and PREFIX.19.r.r). The SSID,
     * BSSID and password the stream also carries are those of the network the phone sends it on, handed
     * over by the phone's Wi-Fi stand-in ({@link #phoneRouter}). Once both bytes are heard the device joins
     * that router with the random code the SDK derives (the two bytes + MD5(BSSID bytes + password)[0..13],
     * as RandomCodeGenerator), answers discovery there with it and reports it to {@link #cloud}.
     */
    public synchronized void listenStream(String prefix, int port) throws IOException {
        closeStream();
        network = "";
        final Selector selector = Selector.open();
        for (int topic = 18; topic <= 19; topic++) {
            for (int v = 0; v < 256; v++) {
                DatagramChannel c = DatagramChannel.open();
                c.bind(new InetSocketAddress(prefix + "." + topic + "." + v + "." + v, port));
                c.configureBlocking(false);
                c.register(selector, SelectionKey.OP_READ, new int[]{topic - 18, v});
            }
        }
        streamSelector = selector;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                streamLoop(selector);
            }
        });
    }

    private void streamLoop(Selector selector) {
        int[] heard = {-1, -1};
        ByteBuffer buf = ByteBuffer.allocate(16);
        try {
            while (heard[0] < 0 || heard[1] < 0 || phoneRouter == null) {
                selector.select(500);
                for (SelectionKey k : selector.selectedKeys()) {
                    buf.clear();
                    ((DatagramChannel) k.channel()).receive(buf);
                    int[] value = (int[]) k.attachment();
                    heard[value[0]] = value[1];
                }
                selector.selectedKeys().clear();
            }
        } catch (Exception e) { // closed by stop()
            return;
        } finally {
            if (streamSelector == selector) {
                closeStream();
            }
        }
        String[] r = phoneRouter;
        String password = r[2] == null ? "" : r[2];
        byte[] md5 = CryptoUtils.md5(concat(ByteUtils.macToBytes(r[1]), password.getBytes(UTF_8)));
        byte[] code = new byte[16];
        code[0] = (byte) heard[0];
        code[1] = (byte) heard[1];
        System.arraycopy(md5, 0, code, 2, 14);
        learnRouter(r[0], password);
        routerBssid = r[1];
        randomCode = code;
        Logger.i(TAG, "heard the multicast stream, joining " + r[0] + " with random code " + ByteUtils.toHexString(code));
        joinRouter();
    }

    private void closeStream() {
        Selector selector = streamSelector;
        streamSelector = null;
        if (selector != null) {
            for (SelectionKey k : selector.keys()) {
                try {
                    k.channel().close();
                } catch (IOException ignored) {
                }
            }
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Leaving AP mode: when the device plays Wi-Fi networks ({@link #network} set), it joins the router and reports to the cloud. */
    private void joinRouter() {
        if (network != null && routerSsid != null) {
            network = routerSsid;
            CloudServer c = cloud;
            if (c != null) {
                c.announceDevice(sn, ByteUtils.toHexString(randomCode),
                        String.format("000000000000%02X00%02X", type & 0xFF, subType & 0xFF));
            }
        }
    }

    /** Reply payload for one message type (gaps/E-lan.md §5.7); unknown types get an empty reply. */
    private byte[] reply(int msgType, byte[] p) {
        switch (msgType) {
            case 0x20: {
                Frame f = Frame.parse(p);
                if (f == null || p[9] != (byte) 0xA0 || f.payload.length < 4) {
                    return p;
                }
                byte[] body = f.payload.clone();
                body[1] = type;
                body[2] = (byte) subType;
                body[3] = (byte) (subType >> 8);
                return Frame.build(body, (byte) 0xA0, type, p[6]).rawFrame;
            }
            case 0x43: // AuthPayload: SN (32) + new id (6); the reply is the id now in use
                if (p.length >= 38) {
                    idBytes = Arrays.copyOfRange(p, 32, 38);
                }
                return idBytes.clone();
            case 0x70: { // DevicePayload: random code (16), [len]ssid, [len]password, [len]bssid
                if (p.length > 17) {
                    randomCode = Arrays.copyOfRange(p, 0, 16);
                    int n = p[16] & 0xFF;
                    int m = p[17 + n] & 0xFF;
                    learnRouter(new String(p, 17, n, UTF_8), new String(p, 18 + n, m, UTF_8));
                }
                joinRouter(); // a third-generation module leaves AP mode by itself once it has the router
                return new byte[]{0};
            }
            case 0x68: { // DeviceAddressPayload: [len]ssid, [len]password, security
                if (p.length > 1) {
                    int n = p[0] & 0xFF;
                    int m = p[1 + n] & 0xFF;
                    learnRouter(new String(p, 1, n, UTF_8), new String(p, 2 + n, m, UTF_8));
                }
                return new byte[]{0, 0};
            }
            case 0x75: { // StringPayload: 7 zero bytes, length, secret
                String s = new String(p, 8, Math.min(p[7] & 0xFF, p.length - 8), UTF_8);
                if (secretKey == null) {
                    secretKey = s;
                }
                return new byte[]{0, (byte) (secretKey.equals(s) ? 0 : 2)};
            }
            case 0x81:
                station = true;
                joinRouter();
                return new byte[]{0};
            default:
                return new byte[0];
        }
    }

    private void discoveryLoop(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                s.receive(in);
                Packet req = Packet.parse(Arrays.copyOf(buf, in.getLength()));
                String on = network;
                if (req == null || req.sequence != 0x92 || !in.getAddress().isLoopbackAddress()
                        || on != null && !on.equals(phoneNetwork)) {
                    continue;
                }
                byte[] out = Packet.create(scanReply(), (short) 0x8092, req.messageId, getId(), false, false).toBytes();
                String u = udpId;
                if (u != null) {
                    int n = out.length + 16;
                    out = concat(new byte[]{MAGIC[0], MAGIC[1], (byte) (n >> 8), (byte) n, 0x20, 0x0F, 0, 0}, out,
                            Arrays.copyOf(ByteUtils.hexToBytes(u), 16));
                }
                s.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!s.isClosed()) {
                    Logger.w(TAG, "discovery: " + e);
                }
            }
        }
    }

    /** The discovery payload DeviceScanResult.fromBytes reads (gaps/E-lan.md §5.3): 100 + SSID length bytes. */
    private byte[] scanReply() {
        byte[] name = ssid.getBytes();
        int p = 41 + name.length;
        byte[] b = new byte[p + 59];
        byte[] ip = server.getInetAddress().getAddress();
        for (int i = 0; i < 4; i++) {
            b[i] = ip[3 - i];
        }
        System.arraycopy(ByteUtils.intToBytes(server.getLocalPort()), 0, b, 4, 4);
        byte[] serial = sn.getBytes();
        System.arraycopy(serial, 0, b, 8, Math.min(32, serial.length));
        b[40] = (byte) name.length;
        System.arraycopy(name, 0, b, 41, name.length);
        System.arraycopy(ByteUtils.intToBytes(udpVersion), 0, b, p + 4, 4);
        b[p + 12] = type;
        b[p + 14] = type;
        System.arraycopy(ByteUtils.shortToBytes(subType), 0, b, p + 16, 2);
        System.arraycopy(mac, 0, b, p + 22, 6);
        b[p + 34] = (byte) (activated ? 1 : 0);
        System.arraycopy(randomCode, 0, b, p + 37, 16);
        b[p + 53] = (byte) (activated ? 1 : 0);
        b[p + 54] = (byte) (secretKey != null ? 1 : 0);
        return b;
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Link l = new Link(ss.accept());
                links.add(l);
                pool.execute(l);
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    Logger.w(TAG, "accept: " + e);
                }
            }
        }
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    /**
     * One TCP connection from the SDK. The first bytes choose the mode: a 5A5A packet means raw
     * packets both ways; an 8370 request (low nibble 0) is the 72-byte key agreement, after which
     * both sides use 8370 data frames (SDK to device nibble 6, device to SDK nibble 3).
     */
    private final class Link implements Runnable {
        final Socket socket;
        volatile byte[] sessionKey;
        int sendSeq;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] h = new byte[8];
                    in.readFully(h);
                    int len;
                    if (h[0] == 0x5A && h[1] == 0x5A) {
                        len = (ByteUtils.bytesToShort(new byte[]{h[4], h[5]}) & 0xFFFF) - 8;
                    } else if (h[0] == MAGIC[0] && h[1] == MAGIC[1]) {
                        len = (h[2] & 0xFF) << 8 | (h[3] & 0xFF);
                    } else {
                        Logger.w(TAG, "unknown bytes, closing");
                        break;
                    }
                    byte[] f = new byte[8 + len];
                    System.arraycopy(h, 0, f, 0, 8);
                    in.readFully(f, 8, len);
                    if (f[0] != 0x5A && (f[5] & 0xF) == 0) {
                        agree(f);
                        continue;
                    }
                    byte[] r = answer(f[0] == 0x5A ? f : open(f));
                    if (r != null) {
                        send(r);
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "link closed: " + e);
            }
            close();
        }

        /** Key agreement (gaps/E-lan.md §5.6): Wi-Fi variant keyed by the router credentials, else the cloud token. */
        private void agree(byte[] f) throws IOException {
            byte[] body = Arrays.copyOfRange(f, 8, f.length);
            byte[] k1 = null;
            String rs = routerSsid;
            if (rs != null && body.length == 64) {
                // R3 as SstPacketBuilder.makeR3 computes it: SHA-256(ssid + password, MAC)
                byte[] r3 = Sha256Verifier.sha256(concat((rs + routerPassword).getBytes(), mac));
                byte[] r1 = AesCipher.decryptAES(Arrays.copyOfRange(body, 0, 32), r3);
                if (Arrays.equals(Sha256Verifier.sha256(r1), Arrays.copyOfRange(body, 32, 64))) {
                    k1 = r1;
                }
            }
            if (k1 == null && token != null && token.equalsIgnoreCase(ByteUtils.toHexString(body))) {
                k1 = ByteUtils.hexToBytes(key);
            }
            OutputStream out = socket.getOutputStream();
            if (k1 == null) {
                out.write(concat(new byte[]{MAGIC[0], MAGIC[1], 0, 5, 0x20, 0x0F, 0, 0}, "ERROR".getBytes()));
                throw new IOException("key agreement refused");
            }
            byte[] r2 = new byte[32];
            random.nextBytes(r2);
            byte[] reply = concat(new byte[]{MAGIC[0], MAGIC[1], 0, 0x40, 0x20, 0x01, 0, 0},
                    AesCipher.encryptAES(r2, k1), Sha256Verifier.sha256(r2));
            byte[] k = new byte[32];
            for (int i = 0; i < 32; i++) {
                k[i] = (byte) (k1[i] ^ r2[i]);
            }
            synchronized (this) {
                sessionKey = k;
                sendSeq = 0;
                out.write(reply);
            }
        }

        /** Opens an SDK data frame: header6, AES(seq, packet, pad), SHA-256(header6, plain). Null if it fails. */
        private byte[] open(byte[] f) throws IOException {
            byte[] k = sessionKey;
            if (k == null || f.length < 54) {
                return null;
            }
            byte[] plain = AesCipher.decryptAES(Arrays.copyOfRange(f, 6, f.length - 32), k);
            byte[] hash = Sha256Verifier.sha256(concat(Arrays.copyOfRange(f, 0, 6), plain));
            if (!Arrays.equals(hash, Arrays.copyOfRange(f, f.length - 32, f.length))) {
                Logger.w(TAG, "frame hash mismatch");
                return null;
            }
            return Arrays.copyOfRange(plain, 2, plain.length - (f[5] >> 4 & 0xF));
        }

        /** Sends one packet in one write: raw before a key exists, else an 8370 frame with nibble 3. */
        synchronized void send(byte[] m) {
            try {
                byte[] out = m;
                if (sessionKey != null) {
                    byte[] plain = AesCipher.padToBlock(concat(new byte[]{(byte) (sendSeq >> 8), (byte) sendSeq}, m));
                    sendSeq = (sendSeq + 1) % 65535;
                    int n = plain.length + 30;
                    byte[] h = {MAGIC[0], MAGIC[1], (byte) (n >> 8), (byte) n, 0x20,
                            (byte) ((plain.length - m.length - 2) << 4 | 3)};
                    out = concat(h, AesCipher.encryptAES(plain, sessionKey), Sha256Verifier.sha256(concat(h, plain)));
                }
                socket.getOutputStream().write(out);
            } catch (IOException e) {
                Logger.d(TAG, "send failed: " + e);
                close();
            }
        }

        void close() {
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
