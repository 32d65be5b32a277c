package com.branoro.iot.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keep-alive worker of one device socket. While started it sends a heartbeat packet every
 * {@link #HEARTBEAT_INTERVAL_MS} through a {@link ByteSendTask}; when the socket has stopped running or a
 * heartbeat cannot be written, the listener hears of it once and the session stops itself.
 * <p>
 * The heartbeat is a plain 5A5A packet (no compression, no checksum, empty payload) of type
 * {@link #HEARTBEAT_TYPE} with the session's token as device id. The device is not required to answer it.
 */
public final class DeviceSession {

    /**
     * Message type (5A5A offset 6) of the heartbeat packet.
     */
    public static final short HEARTBEAT_TYPE = 0x0000;

    /**
     * Time between two heartbeats; the first one goes out one interval after start.
     */
    public static final long HEARTBEAT_INTERVAL_MS = 10 * 1000L;

    /**
     * One daemon thread serves the timers of all sessions.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new HeartbeatThreadFactory());

    /**
     * The socket kept alive; ByteSendTask writes the heartbeat on it.
     */
    final DeviceSocket connection;

    /**
     * Serial number of the device, for the log.
     */
    final String deviceSn;

    /**
     * Device id string written into the heartbeat packets; DeviceChannel.setToken updates it.
     */
    public volatile String token;

    /**
     * Told once when the socket is found dead.
     */
    public volatile KeepAliveListener listener;

    /**
     * Guarded by the instance lock (start and stop are synchronized); null means stopped, so start
     * can run again after stop.
     */
    private ScheduledFuture<?> timer;

    /**
     * Reset in start so a restarted session can report a new failure; onSendFailed sets it on the
     * first report.
     */
    private volatile boolean failed;

    public DeviceSession(DeviceSocket socket, String deviceSn, String token) {
        this.connection = socket;
        this.deviceSn = deviceSn;
        this.token = token;
    }

    /**
     * Starts the heartbeat timer; a second call while started does nothing.
     */
    public final synchronized void start() {
        if (timer != null) {
            return;
        }
        failed = false;
        // Fixed delay counts from the end of the previous tick, so a slow write does not make
        // ticks pile up; the first beat comes 10 s after start.
        timer = SCHEDULER.scheduleWithFixedDelay(new HeartbeatRunnable(this), HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        Logger.d("DeviceSession", "Keep-alive started for " + deviceSn);
    }

    /**
     * Stops the heartbeat timer; the socket itself is left as it is.
     */
    public final synchronized void stop() {
        if (timer != null) {
            // false lets a tick that is already running finish; stop is also reached from inside a
            // tick through onSendFailed.
            timer.cancel(false);
            timer = null;
            Logger.d("DeviceSession", "Keep-alive stopped for " + deviceSn);
        }
    }

    /**
     * One timer tick: reports a socket that is no longer running, otherwise writes a heartbeat.
     */
    final void beat() {
        // A missing or stopped socket counts as a failed send, so the listener hears of it without
        // any write being tried.
        if (connection == null || !connection.running) {
            onSendFailed();
            return;
        }
        Packet packet = Packet.create(null, HEARTBEAT_TYPE, Packet.nextId(), token, false, false);
        if (packet == null) {
            // No usable device id yet (for example the token is still empty); try again next tick.
            Logger.w("DeviceSession", "Heartbeat not built, token: " + token);
            return;
        }
        // run() is called directly, so the write happens on the shared heartbeat thread, and a
        // slow write delays the ticks of every session.
        new ByteSendTask(this, packet.toBytes()).run();
    }

    /**
     * Called when the socket is dead or a heartbeat write failed; the listener hears of it only once.
     */
    final void onSendFailed() {
        // After stop, a tick that is already running can still fail; this flag keeps the listener
        // from being told twice.
        if (failed) {
            return;
        }
        failed = true;
        stop();
        Logger.w("DeviceSession", "Keep-alive failed for " + deviceSn);
        // Read into a local once so a concurrent change to listener cannot slip between the null
        // check and the call.
        KeepAliveListener keepAliveListener = listener;
        if (keepAliveListener != null) {
            keepAliveListener.onKeepAliveFailed(this);
        }
    }

    public interface KeepAliveListener {
        /**
         * The kept-alive socket is dead; called on the heartbeat thread.
         */
        void onKeepAliveFailed(DeviceSession session);
    }

    /**
     * Timer body; runs {@link DeviceSession#beat()} and keeps the shared timer thread alive on errors.
     */
    static final class HeartbeatRunnable implements Runnable {
        final DeviceSession session;

        HeartbeatRunnable(DeviceSession session) {
            this.session = session;
        }

        @Override
        public final void run() {
            try {
                session.beat();
            } catch (RuntimeException e) {
                // An exception would cancel the periodic task silently.
                Logger.e("DeviceSession", "Heartbeat failed: " + e);
            }
        }
    }

    /**
     * Names the shared heartbeat thread and makes it a daemon, so it never keeps the process alive.
     */
    static final class HeartbeatThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DeviceKeepAliveThread");
            thread.setDaemon(true);
            return thread;
        }
    }
}
