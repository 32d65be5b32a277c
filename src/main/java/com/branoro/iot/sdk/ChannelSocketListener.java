package com.branoro.iot.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Socket listener of a {@link DeviceChannel}: turns the bytes read from the device into 5A5A
 * {@link Packet}s for the channel's data listeners, and a closed socket into a disconnect.
 * <p>
 * In the plain (legacy) mode one read can hold part of a packet or several packets, so bytes are
 * collected in {@link DeviceChannel#pendingData} until a whole packet (its length is at offsets 4-5)
 * is there. Bytes before the next 5A 5A marker are skipped. In the 8370 mode each delivery is one
 * decrypted message and passes through the same path.
 */
final class ChannelSocketListener implements DeviceSocket.SocketListener {

    /**
     * Smallest 5A5A packet: 40 header bytes and the 16-byte checksum.
     */
    static final int MIN_PACKET_LENGTH = 56;

    final DeviceChannel channel;

    ChannelSocketListener(DeviceChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void onDisconnect() {
        DeviceChannel.dispatchDisconnected(channel);
    }

    /**
     * Empty deliveries (short reads, frames that did not decode) are ignored. Each whole packet goes
     * to every data listener on the single-thread executor, in arrival order.
     */
    @Override
    public final void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        List<Packet> packets = new ArrayList<>();
        // Deliveries are handled one at a time, so pendingData is read and replaced by one thread
        // only. The listeners are queued after the lock is released.
        synchronized (this) {
            byte[] pending = channel.pendingData == null ? new byte[0] : channel.pendingData;
            byte[] buffer = Arrays.copyOf(pending, pending.length + bytes.length);
            System.arraycopy(bytes, 0, buffer, pending.length, bytes.length);

            int offset = 0;
            while (offset < buffer.length) {
                int start = indexOfMagic(buffer, offset);
                if (start < 0) {
                    // Keep a last 0x5A: it may be the first half of the next marker.
                    offset = buffer[buffer.length - 1] == 0x5A ? buffer.length - 1 : buffer.length;
                    break;
                }
                // The length field at offsets 4-5 is not in yet; keep from the marker and wait.
                if (buffer.length - start < 6) {
                    offset = start;
                    break;
                }
                // Little-endian, masked to 0..65535: bytes 38 00 give 56.
                int length = ByteUtils.bytesToShort(new byte[]{buffer[start + 4], buffer[start + 5]}) & 0xFFFF;
                if (length < MIN_PACKET_LENGTH) {
                    // Not a packet header; look for the next marker.
                    offset = start + 2;
                    continue;
                }
                // A partial packet: keep it from its marker and wait for more bytes.
                if (buffer.length - start < length) {
                    offset = start;
                    break;
                }
                Packet packet = Packet.parse(Arrays.copyOfRange(buffer, start, start + length));
                if (packet != null) {
                    packets.add(packet);
                } else {
                    Logger.w("ChannelSocketListener", "Drop undecodable packet from " + channel.deviceSn);
                }
                // An undecodable packet is still consumed whole, so the search resumes after it.
                offset = start + length;
            }
            // Only the bytes from offset on are carried over: a partial packet or a trailing 5A.
            // Bytes skipped before a marker are dropped.
            channel.pendingData = Arrays.copyOfRange(buffer, offset, buffer.length);
        }

        for (Packet packet : packets) {
            for (DeviceChannel.DataListener listener : channel.dataListeners) {
                ThreadPools.getSingleThreadExecutor().execute(new NotifyDataTask(channel, listener, packet));
            }
        }
    }

    /**
     * @return the index of the next 5A 5A marker at or after from, or -1
     */
    private static int indexOfMagic(byte[] buffer, int from) {
        for (int i = from; i + 1 < buffer.length; i++) {
            if (buffer[i] == 0x5A && buffer[i + 1] == 0x5A) {
                return i;
            }
        }
        return -1;
    }
}
