/*
 * Turns a DeviceScanResult from findDevices into a Bundle for the caller's data callback. Errors
 * that still carry code -1 get the find-device timeout code before being forwarded.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class DeviceInfoBundleCallback implements MSmartDataCallback {

	final DeviceConnector owner;
	final MSmartDataCallback callback;

	DeviceInfoBundleCallback(DeviceConnector owner, MSmartDataCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void onComplete(Object result) {
		DeviceScanResult deviceScanResult = (DeviceScanResult) result;

		Bundle bundle = new Bundle();
		bundle.putString("deviceID", deviceScanResult.deviceID);
		bundle.putString("deviceSN", deviceScanResult.deviceSN);
		// deviceType goes through ByteUtils.toHex with a 0x prefix; deviceSubType is concatenated
		// with an empty string so that any type becomes its text form.
		bundle.putString("deviceType", "0x" + ByteUtils.toHex(deviceScanResult.deviceType));
		bundle.putString("deviceSubType", deviceScanResult.deviceSubType + "");
		bundle.putString("deviceSSID", deviceScanResult.deviceSSID);

		bundle.putBoolean("isActivated", deviceScanResult.configured);
		bundle.putBoolean("isSecretKeySet", deviceScanResult.secretKeyExist);

		callback.onComplete(bundle);
	}

	@Override
	public final void onError(MSmartErrorMessage error) {

		// Only code -1 is rewritten; every other code reaches the caller unchanged.
		if (error.getErrorCode() == -1) {
			error.setErrorCode(MSmartErrorCode.CODE_FIND_DEVICE_IN_AP_TIMEOUT);
		}
		callback.onError(error);

	}
}
