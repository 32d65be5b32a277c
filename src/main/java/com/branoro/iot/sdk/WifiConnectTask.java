/*
 * Joins a WiFi network by SSID and reports success or an error code through an MSmartCallback on
 * the handler's thread. run checks that WiFi is on and may succeed at once when already on the
 * SSID with forceConnect false. Otherwise it gives up the previous pending join, adds a WiFi event
 * listener and asks the WifiController to connect. With a valid network id it registers a
 * broadcast receiver and schedules a timeout message, which handleMessage turns into error -1.
 * cancel removes the listener, receiver and timeout.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

public final class WifiConnectTask extends HandlerTask {
    /**
     * The application context, so the receiver is not registered against a shorter-lived context.
     */
    Context context;
    String ssid;
    /**
     * The constructor sets it to true, so by default run does not stop early even when already
     * connected.
     */
    public boolean forceConnect;
    public volatile MSmartCallback callback;
    private int securityType;
    private Bundle extras;
    private int networkId;
    /**
     * Set under the lock once the receiver and timeout are armed; cleared by cancel and by the
     * timeout.
     */
    protected volatile boolean connected;
    /**
     * 20000 ms from the constructor, so the timeout is always scheduled.
     */
    private final int timeoutMs;
    /**
     * The constructor sets it to true, so run connects by ssid and does not read scanResult.
     */
    protected final boolean useSsid;
    private ScanResult scanResult;
    BroadcastReceiver stateReceiver = new SupplicantStateReceiver(this);
    WifiInfoCallback stateListener = new WifiInfoListener(this);
    /**
     * The last join started. A new join gives it up, as the OS does: otherwise the join of a stopped
     * configuration reports into the next one (its listener fires on the same SSID, its timeout later).
     */
    private static volatile WifiConnectTask pending;

    public WifiConnectTask(Context context, String ssid, int securityType, Bundle extras) {
        this.context = context.getApplicationContext();
        this.ssid = ssid;
        this.securityType = securityType;
        this.extras = extras;
        this.timeoutMs = 20000;
        this.useSsid = true;
        this.forceConnect = true;
    }

    protected final void notifySuccess() {
        // The callback is read once into a local, so a concurrent change cannot fall between the
        // null check and the call. The call runs inline on the main thread and is posted to the
        // handler otherwise.
        MSmartCallback callback = this.callback;
        if (callback != null) {
            if (isMainThread()) {
                callback.onComplete();
            } else {
                handler.post(new CompleteNotifier(this, callback));
            }
        }

    }

    protected final void notifyError(MSmartErrorMessage message) {
        // Same delivery as notifySuccess, with OnErrorRunnable carrying the message.
        MSmartCallback callback = this.callback;
        if (callback != null) {
            if (isMainThread()) {
                callback.onError(message);
            } else {
                handler.post(new OnErrorRunnable(this, callback, message));
            }
        }

    }

    @Override
    public final void run() {
        if (ComponentInitializer.getInstance().getWifiController().isWifiEnabled()) {
            this.ssid = StringUtils.stripQuotes(this.useSsid ? this.ssid : this.scanResult.SSID);
            String currentSsid;
            // Only with forceConnect false can run end early with success.
            if (ComponentInitializer.getInstance().getWifiController().isWifiConnected() && !this.forceConnect) {
                currentSsid = StringUtils.stripQuotes(ComponentInitializer.getInstance().getWifiController().getConnectionInfo().getSSID());
                if (this.ssid.equals(currentSsid)) {
                    this.notifySuccess();
                    return;
                }
            }

            // The listener is registered before connecting so that no state event is missed. It is
            // removed on the outcome, on timeout, or when a later join gives this one up.
            WifiConnectTask previous = pending;
            pending = this;
            if (previous != null) {
                // previous.cancel() removes that join's listener, receiver and timeout.
                previous.cancel();
            }
            ComponentInitializer.getInstance().wifiEventListeners.add(this.stateListener);
            if (this.useSsid) {
                this.networkId = ComponentInitializer.getInstance().getWifiController().connect(this.ssid, this.securityType, this.extras);
            } else {
                this.networkId = ComponentInitializer.getInstance().getWifiController().connect(this.scanResult, this.extras);
            }

            // A negative id is an error: the listener just added is removed, ERROR_INVALID_NETWORK
            // maps to -4, and ERROR_UNSUPPORTED_SECURITY and any other negative id map to -2.
            if (this.networkId < 0) {
                ComponentInitializer.getInstance().removeWifiInfoCallback(this.stateListener);
                MSmartErrorMessage error = new MSmartErrorMessage();
                if (WifiController.ERROR_INVALID_NETWORK == this.networkId) {
                    error.setErrorCode(-4);
                    error.setErrorMessage("Network id is invalid!");
                    this.notifyError(error);
                    return;
                }

                if (WifiController.ERROR_UNSUPPORTED_SECURITY == this.networkId) {
                    error.setErrorCode(-2);
                    error.setErrorMessage("Network type is not support!");
                    this.notifyError(error);
                    return;
                }

                error.setErrorCode(-2);
                error.setErrorMessage("Network id is invalid!");
                this.notifyError(error);
                return;
            }

            // cancel takes the same lock, so it cannot interleave with arming the receiver and the
            // timeout.
            synchronized(this) {
                this.connected = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.wifi.STATE_CHANGE");
                filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
                this.context.registerReceiver(this.stateReceiver, filter);
                if (this.timeoutMs > 0) {
                    // Message 1 is the timeout. handleMessage reports it as error code -1.
                    this.handler.sendEmptyMessageDelayed(1, this.timeoutMs);
                }

            }
        } else {
            // With WiFi off the error is -3, and nothing is registered.
            MSmartErrorMessage error = new MSmartErrorMessage();
            error.setErrorCode(-3);
            error.setErrorMessage("Wifi not enabled!");
            this.notifyError(error);
        }
    }

    /**
     * Stops waiting: no outcome is reported any more.
     */
    @Override
    public final synchronized boolean cancel() {
        // connected is cleared first, inside the lock, before the listener and receiver are
        // removed.
        this.connected = false;
        this.handler.removeMessages(1);
        ComponentInitializer.getInstance().removeWifiInfoCallback(this.stateListener);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when the join failed before registration or the timeout has
        // already removed it.
        try {
            this.context.unregisterReceiver(this.stateReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // the join had ended already
        }
        // Always returns true.
        return true;
    }

    @Override
    protected final boolean handleMessage(Message msg) {
        // Message 1 arrives only if cancel did not remove it first; the listener and receiver are
        // removed before the error is reported.
        if (msg.what == 1) {
            ComponentInitializer.getInstance().removeWifiInfoCallback(this.stateListener);
            this.context.unregisterReceiver(this.stateReceiver);
            this.connected = false;
            MSmartErrorMessage error = new MSmartErrorMessage();
            error.setErrorCode(-1);
            error.setErrorMessage("Connect ap timeout!");
            this.notifyError(error);
            return true;
        }

        // Any other message is passed to HandlerTask.
        return super.handleMessage(msg);
    }
}
