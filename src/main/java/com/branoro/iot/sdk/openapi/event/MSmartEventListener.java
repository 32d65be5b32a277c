package com.branoro.iot.sdk.openapi.event;

/**
 * Receives the public SDK events on the main thread (registered through MSmartSDK.registerSDKEventListener).
 */
public interface MSmartEventListener {

    /**
     * Called on the main thread, so long work here delays everything else queued there.
     */
    void onSDKEventNotify(MSmartEvent event);
}
