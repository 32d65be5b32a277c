/*
 * Receives transport results; onFailure is an empty default, so overriding it is optional.
 */
package com.branoro.iot.sdk;

public abstract class ResponseCallback<T> {

    protected abstract void onSuccess(TransportResult<T> transportResult);

    protected void onFailure(int code, String desc) {
    }
}
