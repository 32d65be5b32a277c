/*
 * Completes an EnableWifiTask once a WIFI_STATE_CHANGED broadcast reports WIFI_STATE_ENABLED.
 * Every broadcast is ignored while the task is not running.
 */
package com.branoro.iot.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {
    final EnableWifiTask owner;

    WifiStateReceiver(EnableWifiTask owner) {
        this.owner = owner;
    }

    /**
     * receive the wifi state change action
     *
     * @param context the context
     * @param intent  the intent for received
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        //当前正在主动连接，还未返回连接结束的状态值
        if (!owner.running) {
            return;
        }

        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }

        // When the extra is missing, the -1 default never matches WIFI_STATE_ENABLED, so the
        // broadcast is ignored; intermediate states such as enabling are ignored as well.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

        if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
            //取消定时器
            owner.handler.removeMessages(1);
            // running is cleared before dispatching so a repeated ENABLED broadcast does nothing.
            owner.running = false;
            owner.dispatchComplete();
        }
    }
}
