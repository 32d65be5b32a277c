/*
 * Progress listener bound to one AsyncTaskAdapter; it only stores the adapter.
 */
package com.branoro.iot.sdk;

final class TaskListener implements Task.ProgressListener {
    final AsyncTaskAdapter adapter;

    TaskListener(AsyncTaskAdapter adapter) {
        this.adapter = adapter;
    }
}
