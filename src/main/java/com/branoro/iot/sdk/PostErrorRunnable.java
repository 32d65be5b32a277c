package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Passes the error up through the timeout task on the work handler thread.
 */
final class PostErrorRunnable implements Runnable {
    final PostingDataCallback wrapper;
    final MSmartErrorMessage error;

    PostErrorRunnable(PostingDataCallback wrapper, MSmartErrorMessage error) {
        this.wrapper = wrapper;
        this.error = error;
    }

    @Override
    public final void run() {
        this.wrapper.timeoutTask.propagateError(this.error);
    }
}
