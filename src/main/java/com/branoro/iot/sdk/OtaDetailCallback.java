/*
 * Turns a firmware list response into one Bundle per firmware entry, holding the device ID, OTA
 * type, current version, new version and rule, and passes the list to onComplete. A failed
 * response is mapped through ErrorMapper to an error message for onError.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

import java.util.ArrayList;
import java.util.List;

final class OtaDetailCallback extends ApiCallback<FirmwareListResult> {

    final UserDeviceManagerImpl service;
    final String deviceId;
    final MSmartDataCallback callback;

    OtaDetailCallback(UserDeviceManagerImpl service, String deviceId, MSmartDataCallback callback) {
        this.service = service;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    protected final void onSuccess(Response<FirmwareListResult> response) {
        final FirmwareListResult result = response.data;
        final List<Bundle> info = new ArrayList<>();
        // A missing list produces an empty result rather than an error.
        if (result.list != null) {
            for (FirmwareListResult.FirmwareInfo firmwareInfo : result.list) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", deviceId);
                bundle.putString("otaType", firmwareInfo.type);
                bundle.putString("otaVersion", firmwareInfo.version);
                // The new version and rule are copied as given; no comparison with the current
                // version is made here.
                bundle.putString("otaNewVersion", firmwareInfo.newVersion);
                bundle.putString("otaRule", firmwareInfo.rule);
                info.add(bundle);
            }
        }
        callback.onComplete(info);
    }

    @Override
    protected final void onFailure(Response<FirmwareListResult> response) {
        callback.onError(ErrorMapper.map(response));
    }
}
