/*
 * Thread factory for the cached pool in ThreadPools: each thread gets the same fixed name and is a
 * daemon, so idle workers never keep the JVM alive.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

final class CacheThreadPoolFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "SLK_Cache_ThreadPool");
        thread.setDaemon(true);
        return thread;
    }
}
