/*
 * Reports a WifiConnectTask as successful once the Wi-Fi info shows the target network. Null info,
 * or owner.connected being false, is ignored.
 */
package com.branoro.iot.sdk;

import android.net.wifi.WifiInfo;

final class WifiInfoListener implements WifiInfoCallback {
    final WifiConnectTask owner;

    WifiInfoListener(WifiConnectTask owner) {
        this.owner = owner;
    }

    /**
     * receive the wifi info callback
     *
     * @param info the current connected wifi information
     */
    @Override
    public final void onWifiInfo(WifiInfo info) {
        if (null == info ||
                //当前正在连接，还未返回连接结束的状态值
                !owner.connected) {
            return;
        }

        // Serializes concurrent callbacks on this listener so the teardown and notifySuccess run
        // one at a time.
        synchronized (this) {
            // The SSID goes through stripQuotes before an exact, case-sensitive equals against
            // owner.ssid.
            String connectedSsid = StringUtils.stripQuotes(info.getSSID());
            //正在连接的ssid和当前已连接成功的ssid相等
            if (owner.ssid.equals(connectedSsid)) {
                //取消定时器
                owner.handler.removeMessages(1);

                //取消广播
                owner.context.unregisterReceiver(owner.stateReceiver);

                //去掉listener
                ComponentInitializer.getInstance().removeWifiInfoCallback(owner.stateListener);

                // The timer, receiver and listener are removed before notifying, so later events
                // do not report again.
                owner.notifySuccess();
            }
        }
    }
}
