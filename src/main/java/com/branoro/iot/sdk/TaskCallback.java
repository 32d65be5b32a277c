package com.branoro.iot.sdk;

/**
 * Listener of a Task run by AsyncTaskAdapter through a TaskHolder; only cancellation is reported.
 */
public abstract class TaskCallback<Progress, Result> {

    /**
     * Called once on the main thread when the AsyncTask running the Task is cancelled.
     */
    protected void onCancelled() {
    }
}
