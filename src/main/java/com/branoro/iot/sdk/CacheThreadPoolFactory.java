package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

final class CacheThreadPoolFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        // Same daemon setup as ThreadPoolFactory, but with a different name.
        Thread t = new Thread(r, "SLK_Cache_ThreadPool");
        t.setDaemon(true);
        return t;
    }
}
