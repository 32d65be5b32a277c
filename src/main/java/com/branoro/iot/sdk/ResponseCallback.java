package com.branoro.iot.sdk;

public abstract class ResponseCallback<T> {

    public abstract void onSuccess(TransportResult<T> transportResult);

    public void onFailure(int code, String desc) {
    }
}
