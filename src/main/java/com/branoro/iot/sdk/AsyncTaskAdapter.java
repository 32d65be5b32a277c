/*
 * Runs a Task on a pool thread through Android's AsyncTask and reports its outcome to the
 * TaskCallback kept in a shared TaskHolder. doInBackground hands the work to runTask, which turns
 * a thrown exception into a code -1 result unless the task was cancelled. onPostExecute then calls
 * onSuccess for code 0 and onError for any other code. The holder's cancelled flag and the
 * clearing of its listener mean the listener hears at most one of success, error or cancellation.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

public final class AsyncTaskAdapter extends AsyncTask {
    final ExecutorHolder holder;
    final Task task;
    final TaskHolder taskHolder;

    public AsyncTaskAdapter(ExecutorHolder holder, Task task, TaskHolder taskHolder) {
        this.holder = holder;
        this.task = task;
        this.taskHolder = taskHolder;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.runTask();
    }

    @Override
    protected final void onPostExecute(Object value) {
        TaskResult result = (TaskResult) value;
        // A null result comes from runTask only when an exception hit a cancelled task, so nothing
        // is reported here.
        if(result != null) {
            TaskHolder currentHolder = this.taskHolder;
            if(!currentHolder.cancelled) {
                AsyncTask asyncTask = currentHolder.asyncTask;
                if(asyncTask != null && !asyncTask.isCancelled()) {
                    // Marking the holder as finished before calling the listener keeps a later
                    // onCancelled from reporting a second outcome.
                    currentHolder.cancelled = true;
                    if(currentHolder.listener != null) {
                        if(result.code == 0) {
                            currentHolder.listener.onSuccess(result.data);
                        } else {
                            currentHolder.listener.onError(result.code, result.message);
                        }

                        currentHolder.listener = null;
                    }

                }
            }
        }
    }

    private TaskResult runTask() {
        TaskResult result;
        try {
            // The task gets a progress listener bound to this adapter before execute runs.
            TaskListener listener = new TaskListener(this);
            this.task.listener = listener;
            return this.task.execute();
        } catch (Exception e) {
            if (!this.isCancelled()) {
                result = new TaskResult();
                result.code = -1;
                result.message = e.getMessage();
                return result;
            } else {
                return null;
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Object... values) {
        if(values != null && values.length > 0) {
            TaskHolder currentHolder = this.taskHolder;
            if(!currentHolder.cancelled && currentHolder.listener != null) {
                currentHolder.listener.onProgress(values);
            }

        }
    }

    @Override
    protected final void onCancelled() {
        // The task is told to stop first, for example SendPacketTask sets its stop flag, and only
        // then is the listener told, at most once.
        this.task.cancel();
        TaskHolder currentHolder = this.taskHolder;
        if(!currentHolder.cancelled) {
            currentHolder.cancelled = true;
            if(currentHolder.listener != null) {
                currentHolder.listener.onCancelled();
                currentHolder.listener = null;
            }

        }
    }
}
