/*
 * Base of work run by AsyncTaskAdapter: subclasses implement execute, call delegates to it, and
 * cancel sets a volatile flag that subclasses may extend.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.Callable;

public abstract class Task<Progress, Result> implements Callable {
    protected volatile boolean cancelled;
    volatile ProgressListener<Progress> listener;

    public abstract TaskResult<Result> execute();

    @Override
    public Object call() {
        return this.execute();
    }

    public void cancel() {
        this.cancelled = true;
    }

    interface ProgressListener<Progress> {
    }
}
