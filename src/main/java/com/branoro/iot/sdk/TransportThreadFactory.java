package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

/**
 * A simple thread factory that just set name and set daemon thread.
 *
 * @see TransportHelper
 */
final class TransportThreadFactory implements ThreadFactory {
  /**
   * Held but unused when creating threads.
   */
  final TransportHelper transport;

  TransportThreadFactory(TransportHelper transport) {
    this.transport = transport;
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread t = new Thread(r, "TransportThread");
    // Daemon threads let the process exit without waiting for pending transports.
    t.setDaemon(true);
    return t;
  }
}
