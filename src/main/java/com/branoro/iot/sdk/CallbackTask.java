/*
 * Resynchronises the user's device list on a background thread through the service and reports the
 * outcome on the main thread, where a null result means success and an MSmartErrorMessage means
 * failure.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class CallbackTask extends AsyncTask {

    final UserDeviceManagerImpl service;

    final MSmartCallback callback;

    CallbackTask(UserDeviceManagerImpl service, MSmartCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        return service.syncUserDeviceList();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final MSmartErrorMessage error = (MSmartErrorMessage) result;
        if (error == null) {
            // The callback is optional; without one, success is silent and a failure is still
            // queued as an error record.
            if (null != this.callback) {
                callback.onComplete();
            }
        } else {
            ErrorEventFactory.getInstance();
            ErrorInfo errorInfo = ErrorEventFactory.createError(4,
                    error);
            BackgroundTaskManager.getInstance()
                    .submit(errorInfo);
            if (null != this.callback) {
                callback.onError(error);
            }
        }
    }
}
