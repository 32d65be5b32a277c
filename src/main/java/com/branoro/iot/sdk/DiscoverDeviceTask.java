package com.branoro.iot.sdk;

import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * The device discover task, to scan broadcast of the devices.
 */
public final class DiscoverDeviceTask extends HandlerTask {

    /**
     * the data callback
     */
    public volatile MSmartDataCallback<DeviceScanResult> callback;

    /**
     * The empty discover listener, which need not handle any event.
     */
    private static final DeviceScanner.ScanListener NO_OP_LISTENER = new NoOpDiscoverListener();

    /**
     * the broadcast scan listener
     */
    private DeviceScanner.ScanListener listener = new DiscoverListener(this);

    /**
     * the device filter for discover device
     */
    final DiscoverFilter filter;

    /**
     * Gates DiscoverListener; results are passed on only while this is true.
     */
    protected volatile boolean running;

    /**
     * the timeout millis for discovering
     */
    private final int timeoutMillis;

    /**
     * Construct this task from a device filter and a timeout
     * @param filter        the device filter
     * @param timeoutMillis the timeout millis for discovering
     */
    public DiscoverDeviceTask(DiscoverFilter filter, int timeoutMillis) {
        this.filter = filter;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * the task running method
     */
    @Override
    public final void run() {
        DeviceScanner.getInstance().start();

        // The scanner broadcasts every 2000 ms while discovering.
        DeviceScanner.getInstance().setBroadcastInterval(2 * 1000);

        // With a timeout of zero or less, the scanner is started but no listener is attached, and
        // nothing is ever reported.
        if (timeoutMillis > 0) {
            this.running = true;
            DeviceScanner.getInstance().addListener(listener);
            handler.sendEmptyMessageDelayed(1, timeoutMillis);
        }
    }

    /**
     * The filter to use when discover the devices.
     */
    public interface DiscoverFilter {
        /**
         * Whether the device accepted.
         *
         * @param device Thr current found device.
         * @return True to accept the device, else other.
         */
        boolean accept(DeviceScanResult device);
    }

    /**
     * cancel the task
     *
     * @return true if it cancelled successful, else other
     */
    @Override
    public final boolean cancel() {
        // Ends discovery and reports onComplete(null) as the end marker. Clearing callback
        // afterwards means a second cancel reports nothing.
        this.running = false;
        if (null !=handler){
            handler.removeMessages(1);
        }
        DeviceScanner.getInstance().removeListener(listener);

        // return cancel to callback
        if (null != this.callback) {
            this.callback.onComplete(null);
        }
        this.callback = null;

        return true;
    }

    @Override
    protected final boolean handleMessage(Message message) {
        // message 1 is the discover timeout
        if (message.what == 1) {
            // The timeout ends discovery through cancel(), so callers see the same null completion
            // as after a manual cancel.
            if (this.running) {
                this.cancel();
                return true;
            }
        }
        return super.handleMessage(message);
    }

    @Override
    protected final void finalize() throws Throwable {
        // Detaches the listener if the task is collected without being cancelled.
        DeviceScanner.getInstance().removeListener(listener);
        super.finalize();
    }
}
