/*
 * Runnable that a DeviceChannel hands to the cached thread pool to open the channel's current
 * DeviceSocket. It tries up to three times, then starts the socket's read loop on success. It
 * reports the outcome back through the channel's dispatchConnected or dispatchConnectFailed, but
 * only while the channel still owns that socket.
 */
package com.branoro.iot.sdk;

import java.util.Locale;

final class ConnectTask
        implements Runnable {
  ConnectTask(DeviceChannel channel) {
    this.channel = channel;
  }

  final DeviceChannel channel;

  @Override
  public final void run() {
    DeviceSocket deviceSocket = channel.socket;
    // Does nothing when the channel has stopped connecting, for example because disconnect() ran
    // before this task started.
    if (channel.connecting) {
      synchronized (channel.lock) {
        // Proceeds only if the channel still holds the socket captured on entry; if a newer
        // connect() replaced it, this run just closes the captured one.
        if (channel.socket != null && deviceSocket == channel.socket && !channel.socket.connected) {
          int timeout = channel.timeoutMs;
          int result = -1;
          boolean isSuccessful = false;
          if (!deviceSocket.connected && !deviceSocket.running) {
            // Held true during the attempts so that DeviceChannel.connect() treats this socket as
            // busy when asked for the same host and port.
            deviceSocket.connected = true;

            // Up to three attempts; a result of 0 means success, and the last result is the error
            // code a failure reports.
            for (int i = 3; i > 0; i--) {
              result = deviceSocket.connect(deviceSocket.host, deviceSocket.port, timeout);
              isSuccessful = result == 0;
              if (isSuccessful) {
                break;
              }
            }

            Logger.logWithTag("DeviceSocket", String.format(Locale.getDefault(), "Connect %s:%d isSuccess:" + result, deviceSocket.host, deviceSocket.port));
            deviceSocket.connected = false;
            if (isSuccessful) {
              deviceSocket.running = true;
              ThreadPools.getCachedThreadExecutor().execute(deviceSocket.new ReadLoop());
            } else {
              deviceSocket.running = false;
            }
          } else {
            Logger.logWithTag("DeviceSocket", "Has connected or connecting!");
          }
          // Re-checked because the channel may have switched sockets during the blocking attempts;
          // locking the channel lines this up with its synchronized connect() and disconnect().
          if (channel.socket != null && deviceSocket == channel.socket) {
            synchronized (channel) {
              channel.connecting = false;
              if (isSuccessful) {
                channel.dispatchConnected();
              } else {
                channel.dispatchConnectFailed(result);
              }
            }
          } else {
            deviceSocket.disconnect();
          }
        } else if (deviceSocket != null) {
          deviceSocket.disconnect();
        }
      }
    }
  }
}
