package com.branoro.iot.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Analytics queue. Records are queued by {@link #submit(BaseParams)} from any thread; {@link #startRunnable},
 * started once by MSmartSDK on a pool thread, drains the queue and writes each record to the log. The SDK has
 * no upload endpoint for them.
 */
public final class BackgroundTaskManager {

    private static final String TAG = "BackgroundTaskManager";
    private static final BackgroundTaskManager INSTANCE = new BackgroundTaskManager();

    /** Set by MSmartSDK when startRunnable has been handed to the pool. */
    public volatile boolean started;
    /**
     * Unbounded, so offer never blocks or fails; records pile up when startRunnable has not been
     * started.
     */
    private final BlockingQueue<BaseParams> queue = new LinkedBlockingQueue<>();

    /** Drains the queue until the thread is interrupted. */
    public final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    BaseParams record = queue.take();
                    Logger.i(TAG, "report: " + record);
                }
            } catch (InterruptedException e) {
                // take() clears the interrupt flag when it throws; it is set again so the pool
                // thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    };

    private BackgroundTaskManager() {
    }

    public static BackgroundTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queues a record; null is ignored.
     */
    public void submit(BaseParams record) {
        if (record != null) {
            queue.offer(record);
        }
    }
}
