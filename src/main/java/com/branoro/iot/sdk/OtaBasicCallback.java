/*
 * Turns a firmware list response into one Bundle per firmware entry, holding the device ID, OTA
 * type and current version, and passes the list to onComplete; a failed response is mapped to an
 * error message for onError.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

import java.util.ArrayList;
import java.util.List;

final class OtaBasicCallback extends ApiCallback<FirmwareListResult> {

    final UserDeviceManagerImpl service;
    final String deviceId;
    final MSmartDataCallback callback;

    OtaBasicCallback(UserDeviceManagerImpl service, String deviceId, MSmartDataCallback callback) {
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
                info.add(bundle);
            }
        }
        // The caller receives a List of Bundle, empty when the server returns no firmware entries.
        callback.onComplete(info);
    }

    @Override
    protected final void onFailure(Response<FirmwareListResult> response) {
        callback.onError(ErrorMapper.map(response));
    }
}
