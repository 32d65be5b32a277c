package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The basic handler task, which using MainLooper to accept msg queue.
 */
public abstract class HandlerTask implements Runnable {
    /**
     * the UI handler for daemon msg
     */
    protected final Handler handler = new Handler(Looper.getMainLooper(), new HandlerMessageCallback(this));

    /**
     * verify current thread is the UI thread
     *
     * @return if current is UI thread, else other.
     */
    public static boolean isMainThread() {
        // True only on the main looper's thread, which is where every message and post of handler
        // runs.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * cancel the task
     *
     * @return true if it cancelled successful, else other
     */
    public boolean cancel() {
        // By default there is nothing to cancel, so it reports false.
        return false;
    }

    /**
     * the message handler
     *
     * @param message the current handle message
     * @return true if the message has been handled, or other
     */
    protected boolean handleMessage(Message message) {
        // By default every message is consumed. Subclasses fall back to this for codes they do not
        // handle.
        return true;
    }
}
