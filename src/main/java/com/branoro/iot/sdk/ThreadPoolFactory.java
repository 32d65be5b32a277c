package com.branoro.iot.sdk;

import java.util.concurrent.ThreadFactory;

final class ThreadPoolFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        // All threads share this name.
        Thread t = new Thread(r, "SLK_ThreadPool");
        t.setDaemon(true);  // Thread will not prevent JVM from exit
        return t;
    }
}
