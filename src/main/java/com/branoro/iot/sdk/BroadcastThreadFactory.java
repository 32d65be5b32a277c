/*
 * Makes the threads for BroadcastClient's executor, each named BroadcastSendThreadPool and marked
 * daemon, so running receive loops never keep the JVM from exiting.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

final class BroadcastThreadFactory implements ThreadFactory {
    final BroadcastClient client;

    BroadcastThreadFactory(BroadcastClient broadcastClient) {
        this.client = broadcastClient;
    }

    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "BroadcastSendThreadPool");
        thread.setDaemon(true);
        return thread;
    }
}
