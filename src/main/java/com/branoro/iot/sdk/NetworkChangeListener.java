/*
 * Keeps the monitor's network flag in step with connectivity changes and starts or stops the
 * device scanner to match.
 */
package com.branoro.iot.sdk;

import android.net.NetworkInfo;

final class NetworkChangeListener implements NetworkListener {

    final ForegroundNetworkMonitor monitor;

    NetworkChangeListener(ForegroundNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onNetworkConnected(NetworkInfo networkInfo) {
        // A connection of another type, such as mobile data, leaves the flag and the scanner
        // unchanged here.
        if (ForegroundNetworkMonitor.isNetworkAvailable(networkInfo)) {
            monitor.networkAvailable = true;
            // Scanning starts only when monitoring is started and the app is in the foreground.
            if (monitor.started && monitor.inForeground) {
                DeviceScanner.getInstance()
                        .start();
            }
        }
    }

    @Override
    public final void onNetworkLost() {
        monitor.networkAvailable = false;
        // The scanner is stopped whether or not monitoring is started.
        DeviceScanner.getInstance()
                .stop();
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        if (ForegroundNetworkMonitor.isNetworkAvailable(networkInfo)) {
            monitor.networkAvailable = true;
            if (monitor.started && monitor.inForeground) {
                DeviceScanner.getInstance()
                        .start();
            }
        } else {
            // Unlike onNetworkConnected, a change to an unsuitable network clears the flag and
            // stops scanning.
            monitor.networkAvailable = false;
            DeviceScanner.getInstance()
                    .stop();
        }
    }
}
