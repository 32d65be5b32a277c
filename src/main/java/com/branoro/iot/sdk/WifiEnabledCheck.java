/*
 * Passes when the wifi controller reports that wifi is enabled.
 */
package com.branoro.iot.sdk;

final class WifiEnabledCheck extends ApConfigManager.ConfigCheck {
    final EnableWifiCallback enableCallback;

    WifiEnabledCheck(EnableWifiCallback callback, ApConfigManager.StepInfo stepInfo) {
        // ConfigCheck is an inner class of ApConfigManager, so the owning instance must be named
        // explicitly in the super call.
        callback.stage.owner.super(stepInfo);
        enableCallback = callback;
    }

    @Override
    public final boolean check() {
        return ComponentInitializer.getInstance().getWifiController().isWifiEnabled();
    }
}
