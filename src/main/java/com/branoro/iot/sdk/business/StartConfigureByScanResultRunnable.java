/*
 * Defers the start of device configuration from an Android ScanResult. Its run method passes the
 * scan result, Wi-Fi password, configure type, mnetId, extras and step callback to the manager's
 * startConfigureDevice overload that takes a ScanResult.
 */
package com.branoro.iot.sdk.business;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

class StartConfigureByScanResultRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final ScanResult scanResult;
  final String password;
  final int configureType;
  final String mnetId;
  final Bundle configureExtra;
  /**
   * Being a step callback, it can receive onStepChanged progress during configuration as well as
   * the final result or error.
   */
  final MSmartStepDataCallback callback;

  StartConfigureByScanResultRunnable(MSmartUserDeviceManagerProxy proxy, ScanResult scanResult, String password, int configureType, String mnetId, Bundle configureExtra, MSmartStepDataCallback callback)
  {
    this.proxy = proxy;
    this.scanResult = scanResult;
    this.password = password;
    this.configureType = configureType;
    this.mnetId = mnetId;
    this.configureExtra = configureExtra;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.startConfigureDevice(this.scanResult, this.password, this.configureType, this.mnetId, this.configureExtra, this.callback);
  }
}
