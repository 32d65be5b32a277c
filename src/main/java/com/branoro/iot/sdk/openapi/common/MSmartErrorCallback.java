package com.branoro.iot.sdk.openapi.common;

/**
 * Base of every SDK callback: receives the failure of an asynchronous call.
 */
public interface MSmartErrorCallback {

    /**
     * Shared by every SDK callback, so one handler can take the failures of any call.
     */
    void onError(MSmartErrorMessage errorMessage);
}
