/*
 * Lazily creates two process-wide executors: a single-thread executor that runs tasks one at a
 * time in the order they are submitted, and a cached pool that starts threads on demand and reuses
 * idle ones. Each field is created at most once, using double-checked locking on the class with
 * volatile fields. The thread factories make every worker a daemon. getExecutor is only an alias
 * for the cached pool.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 *
 */
public class ThreadPools {
    /**
     * Read once, when the class loads.
     */
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static volatile ExecutorService singleThreadPool;
    private static volatile ExecutorService cachedThreadPool;

    public static ExecutorService getSingleThreadExecutor() {
        // The first check avoids taking the lock once the pool exists.
        if (singleThreadPool == null) {
            synchronized (ThreadPools.class) {
                // Checked again under the lock, because another thread may have created the pool
                // while this one was waiting; volatile makes that fully built executor visible
                // here.
                if (singleThreadPool == null) {
                    singleThreadPool = Executors.newSingleThreadExecutor(new ThreadPoolFactory());
                }
            }
        }
        return singleThreadPool;
    }

    public static ExecutorService getExecutor() {
        return getCachedThreadExecutor();
    }

    public static ExecutorService getCachedThreadExecutor() {
        // Same double-checked pattern as the single-thread pool, using the same class lock.
        if (cachedThreadPool == null) {
            synchronized (ThreadPools.class) {
                if (cachedThreadPool == null) {
                    cachedThreadPool = Executors.newCachedThreadPool(new CacheThreadPoolFactory());
                }
            }
        }
        return cachedThreadPool;
    }
}
