/*
 * Runnable that reports a busy configuration to a step callback: each run calls onError with
 * CODE_CONFIGURE_IS_RUNNING, the message "Configure is running!" and a null third argument, on
 * whatever thread runs it.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

final class ConfigureBusyNotifier implements Runnable {
  final UserDeviceManagerImpl userDeviceManager;
  final MSmartStepDataCallback callback;

  ConfigureBusyNotifier(UserDeviceManagerImpl userDeviceManager,
                        MSmartStepDataCallback callback) {
    this.userDeviceManager = userDeviceManager;
    this.callback = callback;
  }

  @Override
  public final void run() {
    callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_CONFIGURE_IS_RUNNING, "Configure is running!", null));
  }
}
