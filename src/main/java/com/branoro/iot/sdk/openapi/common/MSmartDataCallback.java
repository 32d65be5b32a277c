package com.branoro.iot.sdk.openapi.common;

/**
 * Callback of an asynchronous call that completes with a result of type T.
 */
public interface MSmartDataCallback<T> extends MSmartErrorCallback {

    /**
     * The success path, with the call's result. Failures arrive through onError.
     */
    void onComplete(T data);
}
