/*
 * Binds the device that a ConfigEngine found on the router by dispatching event 16386 with the
 * device and an optional familyID. It then ends the run through engine.completeConfig or
 * engine.notifyError. It acts only while engine.state is STEP_FIND_IN_ROUTER, and it adopts the
 * deviceId that the reply returns.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

final class ConfigBindTask implements Runnable {

    final ConfigEngine engine;

    ConfigBindTask(ConfigEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Nothing is sent unless the engine is still at STEP_FIND_IN_ROUTER.
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == engine.state) {
            final MSmartEvent event = new MSmartEvent(16386, "Bind Device");
            Bundle extras = new Bundle();
            extras.putSerializable("device", engine.deviceInfo);
            if (!TextUtils.isEmpty(engine.configData.familyID))
                extras.putString("familyID", engine.configData.familyID);
            event.setExtraData(extras);

            final MSmartErrorMessage errorMessage = EventDispatcher.getInstance().dispatch(event);
            // Re-checked after the dispatch, so a state change during the call suppresses both
            // completion and the error report.
            if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == engine.state) {
                // A null reply or error code 0 means success. A reply without a "device" entry, or
                // with a null device, keeps the deviceId already in deviceInfo.
                if (null == errorMessage || errorMessage.getErrorCode() == 0) {
                    if ((null != errorMessage) && (errorMessage.getExtras() != null) && (errorMessage.getExtras().containsKey("device"))) {
                        final Device resultDevice = (Device) errorMessage.getExtras().getSerializable("device");
                        if (null != resultDevice) {
                            engine.deviceInfo.deviceId = resultDevice.deviceId;
                        }
                    }
                    engine.completeConfig();
                } else {
                    engine.notifyError(errorMessage);
                }
            }

        }
    }
}
