/*
 * Waits for Wi-Fi to become enabled and reports the outcome through an MSmartCallback. run
 * completes at once when the controller already reports Wi-Fi enabled. Otherwise it registers
 * WifiStateReceiver for state-change broadcasts and sends timeout message 1 after timeoutMillis.
 * Whichever comes first decides: the receiver removes message 1 and calls dispatchComplete, while
 * the timeout unregisters the receiver and reports error -1. The running flag, shared with the
 * receiver, makes broadcasts after that point no-ops.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class EnableWifiTask extends HandlerTask {
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

    /**
     * the context
     */
    private Context appContext;

    protected volatile boolean running;
    /**
     * the data callback
     */
    public volatile MSmartCallback callback;

    /**
     * the timeout millis for wifi enable
     */
    private final int timeoutMillis;

    /**
     * Construct this task from a context
     *
     * @param context the context
     */
    public EnableWifiTask(Context context) {
        this.appContext = context.getApplicationContext();
        // Fixed at 5000 ms, so the timeoutMillis > 0 check in run always holds and the timeout is
        // always armed.
        timeoutMillis = 5 * 1000;
    }

    /**
     * Dispatch complete callback to the main thread
     */
    protected final void dispatchComplete() {
        // The volatile field is read once so the null check and the call see the same callback.
        // Off the main thread the call is posted to the main looper instead.
        MSmartCallback callback = this.callback;

        if (null != callback) {
            if (isMainThread()) {
                callback.onComplete();
            } else {
                handler.post(new OnCompleteRunnable(this, callback));
            }
        }
    }

    @Override
    protected final boolean handleMessage(Message message) {
        // message 1 is the enable timeout
        if (message.what == 1) {
            running = false;
            // Message 1 is only sent in run's waiting branch, which is also where the receiver
            // gets registered.
            appContext.unregisterReceiver(wifiReceiver);
            MSmartErrorMessage error = new MSmartErrorMessage();
            error.setErrorCode(-1);
            error.setErrorMessage("Enable wifi timeout!");

            MSmartCallback callback = this.callback;
            if (null != callback) {
                if (isMainThread()) {
                    callback.onError(error);
                } else {
                    handler.post(new EnableWifiErrorRunnable(this, callback, error));
                }
            }
            return true;
        }

        return super.handleMessage(message);
    }

    @Override
    public final void run() {
        if (ComponentInitializer.getInstance().getWifiController().isWifiEnabled()) {
            running = false;
            dispatchComplete();
        } else {
            // Any other state, disabled or on the way, waits for the broadcast or the timeout.
            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            if (timeoutMillis > 0) {
                handler.sendEmptyMessageDelayed(1, timeoutMillis);
            }

            // running is set before registering so the receiver's running check passes for any
            // broadcast it gets.
            running = true;
            appContext.registerReceiver(wifiReceiver, wifiFilter);
        }
    }
}
