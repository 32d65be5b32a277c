/*
 * Logging calls funnel into print, which does nothing while logging is off; otherwise it writes
 * the line to logcat and appends a timestamped copy to a shared buffer under that buffer's lock.
 * Once the buffer holds at least FLUSH_THRESHOLD characters, print calls flush, which takes the
 * text out of the buffer and hands it to ThreadPools' single-thread executor. That executor
 * appends each batch to the log file. Callers can also call flush themselves, for example before
 * the process ends, so that lines below the threshold are written.
 */
package com.branoro.iot.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logging. Wraps android.util.Log (default tag "MSmartSDK"). Nothing is logged while disabled (the default).
 * While enabled, every line is also appended to an in-memory buffer that is written to
 * external storage (MSmartSDK/msmart_sdk.log) by {@link #flush()}, or automatically once the buffer grows large.
 * The file writes run on the single-thread executor of ThreadPools.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "MSmartSDK";
    /** Buffered characters that trigger an automatic flush. */
    private static final int FLUSH_THRESHOLD = 8 * 1024;
    private static final String LOG_DIR = "MSmartSDK";
    private static final String LOG_FILE = "msmart_sdk.log";

    /**
     * Volatile, so that a setEnabled call on one thread is seen by loggers on other threads; false
     * until setEnabled(true).
     */
    private static volatile boolean enabled;
    /**
     * Shared by print and flush and guarded by its own monitor; it holds the lines not yet handed
     * to the file writer.
     */
    private static final StringBuilder buffer = new StringBuilder();

    private Logger() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Each short and long name below is an alias for the same priority; the one-argument forms use
     * DEFAULT_TAG, and log and logWithTag log at INFO.
     */
    public static void d(String msg) {
        print(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        print(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void info(String msg) {
        print(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void warn(String msg) {
        print(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void warning(String msg) {
        print(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void warning(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void v(String msg) {
        print(Log.VERBOSE, DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void verbose(String msg) {
        print(Log.VERBOSE, DEFAULT_TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void log(String msg) {
        print(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    /**
     * Writes the buffered lines to the log file on the single-thread executor. Does nothing when the buffer is empty.
     */
    public static void flush() {
        final String pending;
        // Copying and clearing the buffer under one lock hands each appended line to exactly one
        // batch, so none is written twice or dropped.
        synchronized (buffer) {
            if (buffer.length() == 0) {
                return;
            }
            pending = buffer.toString();
            buffer.setLength(0);
        }
        ThreadPools.getSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                writeToFile(pending);
            }
        });
    }

    private static void print(int priority, String tag, String msg) {
        if (!enabled) {
            return;
        }
        String text = msg == null ? "null" : msg;
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
        boolean full;
        synchronized (buffer) {
            // A new SimpleDateFormat is made for each line, because that class is not thread-safe
            // and print runs on many threads.
            buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                    .append(' ').append(tag).append(": ").append(text).append('\n');
            // With the threshold of 8192, a buffer of 8100 characters plus a 120-character line
            // reaches 8220 and triggers a flush.
            full = buffer.length() >= FLUSH_THRESHOLD;
        }
        if (full) {
            // flush is called outside the lock and checks the buffer again, so if another thread
            // has already flushed, it simply returns.
            flush();
        }
    }

    private static void writeToFile(String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        // If the directory cannot be created, this batch is dropped after a logcat warning.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(DEFAULT_TAG, "cannot create log directory " + dir);
            return;
        }
        FileWriter writer = null;
        try {
            // Opened in append mode, so each batch is added to the end of the file and earlier
            // batches are kept.
            writer = new FileWriter(new File(dir, LOG_FILE), true);
            writer.write(text);
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "cannot write log file: " + e.getMessage());
        } finally {
            // Closed in finally, so the file handle is released even when write throws; errors on
            // close are ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
