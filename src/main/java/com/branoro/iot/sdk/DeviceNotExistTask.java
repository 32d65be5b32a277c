/*
 * Runnable that tells a data callback the device does not exist. When run, it builds a
 * CODE_DEVICE_NOT_EXIST error with a fixed message and no extra data and passes it to onError. The
 * manager posts it to its main handler when both device lookups miss.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeviceNotExistTask implements Runnable {
    final UserDeviceManagerImpl manager;
    final MSmartDataCallback callback;

    DeviceNotExistTask(final UserDeviceManagerImpl manager, MSmartDataCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MSmartErrorMessage error = new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_NOT_EXIST,
                "Device not exist!",
                null);
        callback.onError(error);
    }
}
