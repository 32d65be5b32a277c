package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The task to find the device in wan.
 */

public final class FindDeviceInWanTask extends HandlerTask {
    /**
     * the data callback
     */
    public volatile MSmartDataCallback<Device> dataCallback;

    /**
     * the device filter for find device
     */
    public WanDeviceFinder.DeviceFilter deviceFilter;

    /**
     * the sn for device use to find in wan
     */
    private final String sn;

    /**
     * the col_code for identify this device
     */
    private final String colCode;

    private final String token;

    /**
     * the current found device in wan
     */
    Device foundDevice;

    /**
     * the timeout millis for find device in wan
     */
    private int timeoutMillis;

    /**
     * flag identify running status
     */
    protected volatile boolean running;

    /**
     * flag identify finding status
     */
    volatile boolean finding;

    /**
     * the latch for find status
     */
    final CountDownLatch latch;

    /**
     * the wan find task
     */
    private WanDeviceFinder finder;


    /**
     * Construct this task from sn and col_code
     *
     * @param sn          the sn for device use to find in wan
     * @param colCode     the col_code for identify the device in the find device info
     * @param timeoutMillis the timeout millis for find device in wan
     */
    public FindDeviceInWanTask(String sn, String token, String colCode, int timeoutMillis) {
        // timeoutMillis bounds both the latch wait in run() and the finder's own polling.
        this.sn = sn;
        this.token=token;
        this.colCode = colCode;
        latch = new CountDownLatch(1);
        this.timeoutMillis = timeoutMillis;
        this.running = false;
    }

    /**
     * cancel the task
     *
     * @return true if it cancelled successful, else other
     */
    @Override
    public final boolean cancel() {
        // Clearing running first makes WanFindCallback ignore any later result. Counting down the
        // latch then wakes run(), which reports the timeout error unless a device was already
        // recorded.
        running = false;
        finding = false;
        if (null != latch) {
            latch.countDown();
            // finder exists only once run() has started.
            if (null != finder) {
                finder.cancel();
            }
        }
        return true;
    }

    /**
     * the task running method
     */
    @Override
    public final void run() {
        // Blocks the calling thread for up to timeoutMillis, so this must run off the main thread.
        // Results are posted to the main-thread handler.
        running = true;
        finding = true;
        WanDeviceFinder.DeviceFilter filter = deviceFilter;

        if (null == deviceFilter) {
            // With no deviceFilter set, a WanTaskFilter stands in, because WanDeviceFinder
            // rejects a null filter.
            filter = new WanTaskFilter(this);
        }

        //start call to find device in wan util find or timeout

        finder = new WanDeviceFinder(filter, sn, colCode, timeoutMillis);

        finder.callback = new WanFindCallback(this);
        Logger.info("Start find device in wan!");
        // The finder polls on a pool thread and wakes the latch through WanFindCallback on success
        // or error.
        ThreadPools.getCachedThreadExecutor().execute(finder);

        try {
            //await find complete
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            // After the wait, running is false, so results that arrive later are dropped.
            running = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A null device covers timeout, finder error, cancel and interrupt alike; all of them are
        // reported as error -1.
        Device device = foundDevice;

        if (null == device) {
            MSmartErrorMessage errorMessage = new MSmartErrorMessage(-1, "Find device timeout!", null);
            MSmartDataCallback<Device> callback = dataCallback;
            finding = false;
            running = false;

            if (null != callback) {
                handler.post(new FindDeviceErrorRunnable(this, callback, errorMessage));
            }
        } else {
            MSmartDataCallback<Device> callback = dataCallback;
            finding = false;
            running = false;

            if (null != callback) {
                handler.post(new FindDeviceCompleteRunnable(this, callback, device));
            }
        }
    }
}
