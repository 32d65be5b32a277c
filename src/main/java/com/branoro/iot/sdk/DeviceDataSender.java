/*
 * Sends raw command bytes to a device and reports the reply or an error through a callback. A
 * lazily created singleton holds the LAN transport client and a stop flag that each send task
 * reads to choose its route. `init` must run before `sendData`, since it creates the transport
 * client the tasks use. Each `sendData` call starts a `SendDataTask` on a shared executor, and
 * `toErrorMessage` turns LAN failure codes into error messages for those tasks.
 */
package com.branoro.iot.sdk;

import android.content.Context;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public class DeviceDataSender {

    /**
     * Read by background send tasks without a lock; while true, they skip LAN and send over WAN.
     * `volatile` makes the value written in `init` visible to those threads.
     */
    volatile boolean stopped;

    private static DeviceDataSender instance;
    /**
     * Null until `init` runs, and `SendDataTask` calls it directly for LAN sends.
     */
    TransportHelper lanClient;
    private ComponentInitializer networkManager;

    private DeviceDataSender() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static DeviceDataSender getInstance() {
        if (instance == null) {
            synchronized (DeviceDataSender.class) {
                if (instance == null) {
                    instance = new DeviceDataSender();
                }
            }
        }
        return instance;
    }

    /**
     * Each call replaces the transport client, re-initialises the component manager and clears
     * `stopped`, so tasks already running can still hold the old client.
     */
    public final synchronized void init(Context context) {
        lanClient = new TransportHelper(ThreadPools.getCachedThreadExecutor());
        networkManager = ComponentInitializer.getInstance();
        networkManager.init(context);
        stopped = false;
    }

    public final void sendData(Device device, byte[] data,
                        MSmartDataCallback<byte[]> callback) {
        // Returns at once; the reply or error arrives later through the callback from the task's
        // `onPostExecute`.
        new SendDataTask(this, device, data, callback).executeOnExecutor(
                ThreadPools.getExecutor(), new Void[0]);
    }

    // Maps LAN transport error codes to protocol error messages.
    public static MSmartErrorMessage toErrorMessage(int code, String msg) {

        MSmartErrorMessage error;
        // For example, code -102 gives `CODE_SEND_DATA_FAILED` with the timeout subcode, while an
        // unlisted code such as -101 gives `CODE_SEND_DATA_FAILED` with no subcode.
        if (-102 == code) {
            error = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_TIMEOUT, msg, null);
        } else if (-103 == code) {
            error = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_RESOLVE_FAILED, msg, null);
        } else if (-100 == code) {
            error = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_INTERRUPT, msg, null);
        } else if (-104 == code) {
            error = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_DEVICE_DISCONNECT, msg, null);
        } else {
            error = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, msg, null);
        }
        return error;
    }
}
