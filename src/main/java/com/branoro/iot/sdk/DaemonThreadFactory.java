/*
 * Supplies the pool with daemon threads named "AsyncTaskThread", so a running task does not by
 * itself keep the JVM alive.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory {
    final ExecutorHolder holder;

    DaemonThreadFactory(ExecutorHolder holder) {
        this.holder = holder;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "AsyncTaskThread");
        thread.setDaemon(true);
        return thread;
    }
}
