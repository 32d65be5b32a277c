package com.branoro.iot.sdk;

import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device scan task, to scan broadcast of the devices.
 */
public final class DeviceFinder extends HandlerTask {

    /**
     * the data callback
     */
    public volatile MSmartDataCallback<DeviceScanResult> callback;

    /**
     * the device filter for discover device
     */
    final DeviceFilter filter;

    /**
     * the broadcast scan listener
     */
    DeviceScanner.ScanListener scanListener = new ScanBroadcastListener(this);

    /**
     * the sn of the devices found so far
     */
    volatile List<String> foundSns;

    /**
     * the timeout millis for scanning
     */
    private final int timeoutMillis;

    /**
     * stop scanning when the first device is found
     */
    final boolean stopOnFirst;

    /**
     * flag identify running status
     */
    protected volatile boolean running;

    /**
     * Construct this task from a device filter and a timeout
     *
     * @param filter       the device filter
     * @param timeoutMillis the timeout millis for scanning
     */
    public DeviceFinder(DeviceFilter filter, int timeoutMillis) {
        // The public constructor always goes through the private one, so stopOnFirst is always
        // true.
        this(filter, timeoutMillis, (byte) 0);
    }

    /**
     * Construct this task, which stops when the first device is found
     *
     * @param filter       the device filter
     * @param timeoutMillis the timeout millis for scanning
     * @param flags        not used
     */
    private DeviceFinder(DeviceFilter filter, int timeoutMillis, byte flags) {
        this.filter = filter;
        this.timeoutMillis = timeoutMillis;

        // flags is ignored; every instance stops at the first accepted device.
        this.stopOnFirst = true;
        // A copy-on-write list is used because scan results add to it while the timeout handler
        // reads it on the main thread.
        foundSns = new CopyOnWriteArrayList<String>();
    }

    /**
     * the task running method
     */
    @Override
    public final void run() {
        // running is set before the listener is added, so no early result is dropped.
        running = true;
        // The scanner starts before the timeout is scheduled, so the timeout counts from roughly
        // this point.
        DeviceScanner.getInstance().start();

        // Message 1 is handled as the timeout in handleMessage. A timeout of 0 fires on the
        // handler's next turn.
        handler.sendEmptyMessageDelayed(1, timeoutMillis);

        // The listener is attached last, so broadcasts seen between start() and this call do not
        // reach this task.
        DeviceScanner.getInstance().addListener(scanListener);
    }

    /**
     * cancel the task
     *
     * @return true if it cancelled successful, else other
     */
    @Override
    public final boolean cancel() {
        // Detaches the listener, drops the pending timeout and clears running.
        DeviceScanner.getInstance().removeListener(scanListener);
        // This drops only a timeout that has not been delivered yet.
        handler.removeMessages(1);
        running = false;
        // Always true, even when the task never ran or was already cancelled.
        return true;
    }

    @Override
    protected final boolean handleMessage(Message message) {
        // message 1 is the scan timeout
        if (message.what == 1) {
            //取消广播
            DeviceScanner.getInstance().removeListener(scanListener);

            // If any device was already found when the timeout fires, nothing is reported, since
            // that find was already delivered.
            if (foundSns.size() == 0) {
                running = false;

                MSmartErrorMessage error = new MSmartErrorMessage();
                // -1 marks a scan timeout to the callback.
                error.setErrorCode(-1);
                error.setErrorMessage("Scan Device timeout!");

                // Reads the field once so the null check and the call see the same callback.
                MSmartDataCallback<DeviceScanResult> callback = this.callback;

                if (null != callback) {
                    if (isMainThread()) {
                        callback.onError(error);
                    } else {
                        // Off the main thread, the error is posted to the handler so the callback
                        // does not run on the scanning thread.
                        handler.post(new ScanErrorRunnable(this, callback, error));
                    }
                }
            }
            return true;
        }

        // All other message codes go to HandlerTask.
        return super.handleMessage(message);
    }

    /**
     * the device filter, use to filter invalid scan device.
     */
    public interface DeviceFilter {
        boolean accept(DeviceScanResult device);
    }

    /**
     * Dispatch complete to the main thread
     *
     * @param device the device found
     */
    protected final void onDeviceFound(DeviceScanResult device) {
        // Called from ScanBroadcastListener. It posts to the handler unless it is already on the
        // main thread.
        MSmartDataCallback<DeviceScanResult> callback = this.callback;

        if (null != callback) {
            if (isMainThread()) {
                // On the main thread the callback runs synchronously, before onDeviceFound
                // returns.
                callback.onComplete(device);
            } else {
                handler.post(new ScanCompleteRunnable(this, callback, device));
            }
        }
    }
}
