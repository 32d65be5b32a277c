/*
 * Defers the start of device configuration for a network named by SSID and BSSID. Its run method
 * forwards these strings, the password, configure type, mnetId, extras and step callback to the
 * manager's string-based startConfigureDevice overload.
 */
package com.branoro.iot.sdk.business;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

class StartConfigureBySsidRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  /**
   * Unlike the ScanResult variant, the network is given as plain strings, and nothing here checks
   * them before they are forwarded.
   */
  final String ssid;
  final String bssid;
  final String password;
  final int configureType;
  final String mnetId;
  final Bundle configureExtra;
  final MSmartStepDataCallback callback;

  StartConfigureBySsidRunnable(MSmartUserDeviceManagerProxy proxy, String ssid, String bssid, String password, int configureType, String mnetId, Bundle configureExtra, MSmartStepDataCallback callback)
  {
    this.proxy = proxy;
    this.ssid = ssid;
    this.bssid = bssid;
    this.password = password;
    this.configureType = configureType;
    this.mnetId = mnetId;
    this.configureExtra = configureExtra;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.startConfigureDevice(this.ssid, this.bssid, this.password, this.configureType, this.mnetId, this.configureExtra, this.callback);
  }
}
