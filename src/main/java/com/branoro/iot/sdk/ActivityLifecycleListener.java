/*
 * Drives the device scanner from activity lifecycle events through the shared flags of
 * ForegroundNetworkMonitor. A resume that follows a background period marks the app foreground,
 * refreshes network availability and starts scanning if monitoring has started. A stop that leaves
 * no foreground process clears the flag and stops scanning.
 */
package com.branoro.iot.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    final ForegroundNetworkMonitor monitor;

    ActivityLifecycleListener(ForegroundNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Only the first resume after a background period acts; later resumes while already in the
        // foreground do nothing.
        if (! monitor.inForeground) {
            monitor.inForeground = true;
            // Availability here comes from NetworkInfo.isAvailable on the active network.
            monitor.networkAvailable = ComponentInitializer.getInstance()
                    .getActiveNetworkInfo()
                    .isAvailable();
            if (monitor.started && monitor.networkAvailable) {
                DeviceScanner.getInstance()
                        .start();
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // The process importance decides, so stopping one activity while another of the app is
        // still foreground keeps scanning.
        if (! monitor.isAppInForeground()) {
            monitor.inForeground = false;
            DeviceScanner.getInstance()
                    .stop();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
