package com.branoro.iot.sdk;

import android.net.NetworkInfo;

/**
 * Receives network changes from {@link ComponentInitializer} on the main thread.
 */
public interface NetworkListener {

    /** A network became connected after none was. */
    void onNetworkConnected(NetworkInfo networkInfo);

    /** The last connected network went away. */
    void onNetworkLost();

    /** The connected network changed to another type while connected. */
    void onNetworkChanged(NetworkInfo networkInfo);
}
