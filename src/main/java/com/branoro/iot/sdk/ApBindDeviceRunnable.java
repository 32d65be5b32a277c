/*
 * Registers the device set up over its access point by dispatching a bind event synchronously,
 * then either completes the configuration or fails the step, depending on the dispatch result. It
 * reads and updates the deviceInfo and configParams shared through the step handler's manager. It
 * acts only while the manager's state is STEP_FIND_IN_ROUTER.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

final class ApBindDeviceRunnable implements Runnable {

    final ApConfigManager.ApStepHandler step;

    /*package*/ApBindDeviceRunnable(ApConfigManager.ApStepHandler handler) {
        this.step = handler;
    }

    @Override
    public final void run() {
        // State is checked before building the event, so a configuration that has already left
        // this state sends no bind event.
        if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
            final MSmartEvent event = new MSmartEvent(16386, "Bind Device");

            final Bundle extraData = new Bundle();
            extraData.putSerializable("device", step.manager.deviceInfo);
            if (!TextUtils.isEmpty(step.manager.configParams.familyId)) {
                extraData.putString("familyID", step.manager.configParams.familyId);//用户通过应用传递家庭ID给SDK向后台绑定设备
            }
            if (!TextUtils.isEmpty(step.manager.configParams.tsn)) {
                extraData.putString("tsn", step.manager.configParams.tsn);//用户通过应用传递tsn给SDK向后台绑定设备
            }
            event.setExtraData(extraData);

            final MSmartErrorMessage error = EventDispatcher.getInstance().dispatch(event);

            // State is read again because it is volatile and may change while dispatch blocks;
            // without this a configuration stopped meanwhile could still be completed or failed.
            if (DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == step.manager.state) {
                // A null result or error code 0 counts as success; a device returned in the extras
                // supplies the deviceId, otherwise the existing one stays.
                if (error == null || error.getErrorCode() == 0) {
                    if(error!=null&&error.getExtras()!=null&&error.getExtras().containsKey("device")){
                        Device device=(Device)error.getExtras().getSerializable("device");
                        if(device!=null){
                            step.manager.deviceInfo.deviceId=device.deviceId;
                        }
                    }
                    //AP complete
                    step.manager.completeConfig();
                } else {
                    ApConfigManager.failStep(step.manager, error);//后台注册设备失败
                }
            }
        }
    }

}
