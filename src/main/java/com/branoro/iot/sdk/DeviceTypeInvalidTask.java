/*
 * Runnable that reports an unknown device type. When run, it passes a CODE_DEVICE_TYPE_INVALID
 * error with a fixed message to the data callback's onError. The manager posts it to the main
 * handler when a device type lookup finds nothing.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeviceTypeInvalidTask implements Runnable {
    final UserDeviceManagerImpl manager;
    final MSmartDataCallback callback;

    DeviceTypeInvalidTask(UserDeviceManagerImpl manager, MSmartDataCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_DEVICE_TYPE_INVALID,
                "Device type invalid",
                null));
    }
}
