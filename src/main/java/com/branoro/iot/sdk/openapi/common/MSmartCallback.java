package com.branoro.iot.sdk.openapi.common;

/**
 * Callback of an asynchronous call that completes without a result.
 */
public interface MSmartCallback extends MSmartErrorCallback {

    /**
     * The success path. A failed call reports through onError instead.
     */
    void onComplete();
}
