/*
 * Binds a device found on the router by dispatching event 16386 through EventDispatcher. It then
 * ends the AP configuration task through ApDeviceConfig.notifyComplete or notifyFailure. It reads
 * and updates the task held by the ConfigStepHandler, and acts only while that task's state is
 * STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

final class ApDeviceBindRunnable implements Runnable {
    final ConfigStepHandler handler;

    ApDeviceBindRunnable(ConfigStepHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // The whole bind is skipped unless the task is still at STEP_FIND_IN_ROUTER when the
        // runnable starts.
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == handler.task.state) {
            final MSmartEvent event = new MSmartEvent(16386, "Bind Device");
            Bundle extras = new Bundle();
            // The found device travels under "device"; familyID is added only when non-empty, so a
            // null or empty family ID leaves that key out.
            extras.putSerializable("device", handler.task.deviceInfo);
            if (!TextUtils.isEmpty(handler.task.configData.familyID))
                extras.putString("familyID", handler.task.configData.familyID);
            event.setExtraData(extras);

            MSmartErrorMessage eventMessage = EventDispatcher.getInstance().dispatch(event);
            // Checked again after the dispatch returns, so a task whose state changed during the
            // call gets neither completion nor failure.
            if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == handler.task.state) {
                // A null reply counts as success just like error code 0; any other code fails the
                // task with that same message.
                if (null == eventMessage || eventMessage.getErrorCode() == 0) {
                    if ((null != eventMessage) && (eventMessage.getExtras() != null) && (eventMessage.getExtras().containsKey("device"))) {
                        Device resultDevice = (Device) eventMessage.getExtras().getSerializable("device");
                        if (null != resultDevice) {
                            // Only deviceId is copied from the returned device; the rest of
                            // deviceInfo stays as it was sent.
                            handler.task.deviceInfo.deviceId = resultDevice.deviceId;
                        }
                    }
                    ApDeviceConfig.notifyComplete(handler.task);
                } else {
                    ApDeviceConfig.notifyFailure(handler.task, eventMessage);
                }
            }
        }
    }
}
