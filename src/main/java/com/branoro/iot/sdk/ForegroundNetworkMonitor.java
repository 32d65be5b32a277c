/*
 * Decides when the device scanner runs: it needs monitoring started by a login event, the app
 * process in the foreground, and a Wi-Fi or Ethernet network. The monitor registers itself for SDK
 * events and registers activity callbacks, and once started it also registers a network listener;
 * those helpers read and write the three volatile flags and start or stop the scanner. Logout ends
 * monitoring by removing the network listener and clearing the flags.
 */
package com.branoro.iot.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

import java.lang.ref.SoftReference;
import java.util.List;

public final class ForegroundNetworkMonitor implements EventHandler {

    /**
     * The event handler, the lifecycle callbacks and the network listener write these flags from
     * different threads, hence volatile.
     */
    volatile boolean started;

    volatile boolean inForeground;

    volatile boolean networkAvailable;

    private Application application;

    private NetworkListener networkListener = new NetworkChangeListener(this);

    private Application.ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleListener(this);

    /**
     * Held softly, so after the instance is collected getInstance builds a new one, which
     * registers lifecycle callbacks and an event handler again.
     */
    private static SoftReference<ForegroundNetworkMonitor> instanceRef;

    public static synchronized ForegroundNetworkMonitor getInstance(Context context) {
        ForegroundNetworkMonitor instance = null;
        if (instanceRef != null) {
            instance = instanceRef.get();
        }

        if (instance == null) {
            instance = new ForegroundNetworkMonitor(context);
            instanceRef = new SoftReference<>(instance);
        }

        return instance;
    }

    private ForegroundNetworkMonitor(Context context) {
        // The application context is used so the callbacks outlive any one activity.
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(activityCallbacks);

        this.started = false;
        this.networkAvailable = false;
        this.inForeground = false;
        EventDispatcher.getInstance().register(this);
    }

    /**
     * Start control of device scanning. Start scanning as needed when application is in foreground and device has
     * connected to network.
     */
    private synchronized void start() {
        // Repeated login events have no effect while monitoring is started.
        if (! started) {
            started = true;

            // The component is initialised before its network info is queried or its listener list
            // is used.
            ComponentInitializer.getInstance()
                    .init(application);
            final NetworkInfo networkInfo = ComponentInitializer.getInstance()
                    .getActiveNetworkInfo();
            this.networkAvailable = isNetworkAvailable(networkInfo);
            ComponentInitializer.getInstance().addNetworkListener(this.networkListener);

            // Scanning starts here only if the app is already foreground and on a suitable
            // network; otherwise the lifecycle or network listener starts it later.
            if (isAppInForeground() && networkAvailable) {
                DeviceScanner.getInstance()
                        .start();
            }
        }
    }

    private synchronized void stop() {
        if (started) {
            // The network listener is removed straight from the component's listener list, then
            // the started and network flags are cleared.
            ComponentInitializer.getInstance()
                    .listeners.remove(this.networkListener);
            started = false;
            networkAvailable = false;
        }
    }

    final boolean isAppInForeground() {
        // Foreground means a running process named after this package with IMPORTANCE_FOREGROUND;
        // a null process list counts as background.
        final ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        final String packageName = application.getPackageName();
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    static boolean isNetworkAvailable(NetworkInfo networkInfo) {
        // Only Wi-Fi and Ethernet count; mobile data or a null info gives false.
        return networkInfo != null && ((ConnectivityManager.TYPE_WIFI == networkInfo.getType())
                || (ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()));
    }

    @Override
    public final MSmartErrorMessage handleEvent(MSmartEvent event) {
        // Login success starts monitoring and logout success stops it; other codes are ignored and
        // no error is ever returned.
        switch (event.eventCode) {
            case MSmartEventCode.EVENT_CODE_LOGIN_SUCCESS:
                this.start();
                break;
            case MSmartEventCode.EVENT_CODE_LOGOUT_SUCCESS:
                this.stop();
                break;
            default:
                break;
        }

        return null;
    }
}
