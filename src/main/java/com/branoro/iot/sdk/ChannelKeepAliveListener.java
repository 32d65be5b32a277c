package com.branoro.iot.sdk;

/**
 * Tears the channel down and tells its connection listeners when its keep-alive session finds the
 * socket dead.
 */
final class ChannelKeepAliveListener implements DeviceSession.KeepAliveListener {

    final DeviceChannel channel;

    ChannelKeepAliveListener(DeviceChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void onKeepAliveFailed(DeviceSession session) {
        // A session replaced meanwhile (reconnect) belongs to an old socket; the channel is left alone.
        if (channel.keepAlive != session) {
            return;
        }
        // The same call ChannelSocketListener.onDisconnect makes for a closed socket.
        DeviceChannel.dispatchDisconnected(channel);
    }
}
