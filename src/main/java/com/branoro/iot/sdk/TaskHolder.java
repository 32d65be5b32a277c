/*
 * Shared state of one run: its listener, its AsyncTask and a flag set once an outcome is reported.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

public final class TaskHolder<Progress, Result> {
    public volatile TaskCallback<Progress, Result> listener;
    public volatile boolean cancelled = false;
    public volatile AsyncTask<Object, Progress, TaskResult<Result>> asyncTask;
}
