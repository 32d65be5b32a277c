/*
 * Bridges a scan callback to a connect timeout task: results and errors are posted to the owner's
 * work handler, so the task continues on that thread.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class PostingDataCallback implements MSmartDataCallback {
    final DeviceConnector.ConnectTimeoutTask timeoutTask;

    PostingDataCallback(DeviceConnector.ConnectTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public final void onComplete(Object result) {
        DeviceScanResult deviceInfo = (DeviceScanResult) result;
        this.timeoutTask.owner.workHandler.post(new SetResultRunnable(this, deviceInfo));
    }

    @Override
    public final void onError(MSmartErrorMessage error) {
        // A generic -1 code is replaced by 13312 before forwarding; other codes pass through
        // unchanged.
        if (error.getErrorCode() == -1) {
            error.setErrorCode(13312);
        }

        this.timeoutTask.owner.workHandler.post(new PostErrorRunnable(this, error));
    }
}
