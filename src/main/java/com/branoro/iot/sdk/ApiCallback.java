package com.branoro.iot.sdk;

/**
 * Completion of an asynchronous cloud call, called on the main thread. Not to be confused with
 * {@link ResponseCallback}, the LAN transport callback.
 */
public abstract class ApiCallback<T> {

    /**
     * The call reached the server and its errorCode was 0.
     */
    protected abstract void onSuccess(Response<T> response);

    /**
     * Transport failure, HTTP status other than 200, unreadable reply or errorCode other than 0.
     */
    protected abstract void onFailure(Response<T> response);
}
