/*
 * Stand-in for the push plugin's PushPlugin (not served here): sendExtras hands the
 * notification's Bundle to whoever listens, as the real plugin hands it to JavaScript.
 */
package com.adobe.phonegap.push;

import android.os.Bundle;

public class PushPlugin {
    /** Receives what sendExtras hands on; the example host prints it. */
    public interface ExtrasListener {
        void onExtras(Bundle extras);
    }

    private static ExtrasListener listener;

    public static void setExtrasListener(ExtrasListener extrasListener) {
        listener = extrasListener;
    }

    public static void sendExtras(Bundle extras) {
        // Dropped here; the plugin caches them.
        if (listener != null) {
            listener.onExtras(extras);
        }
    }
}
