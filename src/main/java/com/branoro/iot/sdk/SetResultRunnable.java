/*
 * On the work handler, stores the scan result as the connect session's device and then lets the
 * timeout task run its parent step.
 */
package com.branoro.iot.sdk;

final class SetResultRunnable implements Runnable {
    final PostingDataCallback wrapper;
    final DeviceScanResult result;
    
    SetResultRunnable(PostingDataCallback wrapper, DeviceScanResult result) {
        this.wrapper = wrapper;
        this.result = result;
    }

    @Override
    public final void run() {
        ((DeviceConnector.ConnectSession)this.wrapper.timeoutTask.session).device = this.result;
        this.wrapper.timeoutTask.runParent();
    }
}
