/*
 * Defers an applyDevice call: the device ID, account and callback are captured now and passed
 * unchanged when the Runnable is executed.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ApplyDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final String account;
  final MSmartCallback callback;

  ApplyDeviceRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, String account, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.deviceID = deviceID;
    this.account = account;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    // The manager is read from the proxy only at run time, so the one it holds then gets the call.
    this.proxy.manager.applyDevice(this.deviceID, this.account, this.callback);
  }
}
