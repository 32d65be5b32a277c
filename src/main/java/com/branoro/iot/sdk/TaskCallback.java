package com.branoro.iot.sdk;

/**
 * Listener of a Task run by AsyncTaskAdapter through a TaskHolder: its result or cancellation is
 * reported once, and its progress as it comes, on the main thread; the hooks do nothing by default.
 */
public abstract class TaskCallback<Progress, Result> {

    /**
     * Called once on the main thread when the AsyncTask running the Task is cancelled.
     */
    protected void onCancelled() {
    }

    /** Called once on the main thread when the Task ends with code 0, with its data. */
    protected void onSuccess(Result data) {
    }

    /** Called once on the main thread when the Task ends with another code, such as -1. */
    protected void onError(int code, String message) {
    }

    /** Called on the main thread with the progress values the Task publishes. */
    protected void onProgress(Object... values) {
    }
}
