/*
 * Watches supplicant state broadcasts for a WifiConnectTask and turns connection failures into
 * errors. It acts only while owner.connected is true, and only for a DISCONNECTED state that
 * carries a supplicant error extra. ERROR_AUTHENTICATING becomes error -4 "Password wrong!", and
 * any other error value becomes -2 "Connect wifi access point failed!". Either way it removes
 * timeout message 1, unregisters owner.stateReceiver and drops owner.stateListener before calling
 * owner.notifyError.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SupplicantStateReceiver extends BroadcastReceiver {
    final WifiConnectTask owner;

    SupplicantStateReceiver(WifiConnectTask owner) {
        this.owner = owner;
    }

    /**
     * receive the supplicant state change action,such as wrong password
     *
     * @param context the context
     * @param intent  the intent for received
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        //当前正在连接，还未返回连接结束的状态值
        if (!owner.connected) {
            return;
        }

        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra yields null, which fails the DISCONNECTED comparison, so such
            // intents are ignored.
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            if (SupplicantState.DISCONNECTED == state && intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                if (WifiManager.ERROR_AUTHENTICATING == intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0)) { //wrong password
                    MSmartErrorMessage error = new MSmartErrorMessage();
                    error.setErrorCode(-4);
                    error.setErrorMessage("Password wrong!");

                    // The timeout, receiver and listener are removed before notifying, so no later
                    // event can report a second outcome.
                    owner.handler.removeMessages(1);
                    owner.context.unregisterReceiver(owner.stateReceiver);
                    ComponentInitializer.getInstance().removeWifiInfoCallback(owner.stateListener);
                    owner.notifyError(error);
                } else { //others supplicant error
                    // Same teardown as the password case; only the error code and text differ.
                    MSmartErrorMessage error = new MSmartErrorMessage();
                    error.setErrorCode(-2);
                    error.setErrorMessage("Connect wifi access point failed!");

                    owner.handler.removeMessages(1);
                    owner.context.unregisterReceiver(owner.stateReceiver);
                    ComponentInitializer.getInstance().removeWifiInfoCallback(owner.stateListener);
                    owner.notifyError(error);
                }
            }
        }
    }
}
