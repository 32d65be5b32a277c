package com.branoro.iot.sdk;

/**
 * What ApiCall.execute returns. Without a callback the call has already run and
 * {@link #getResponse()} holds its outcome; with a callback it returns at once and the outcome is
 * given to the callback instead.
 */
public final class ApiResponse<T> {
    /**
     * Set by RequestDispatcher when the call completes; volatile because an asynchronous call sets
     * it on a pool thread.
     */
    volatile Response<T> response;

    /**
     * Null until the call completes. With a callback it may still be null when read, so the
     * outcome has to be taken from the callback.
     */
    public Response<T> getResponse() {
        return response;
    }
}
