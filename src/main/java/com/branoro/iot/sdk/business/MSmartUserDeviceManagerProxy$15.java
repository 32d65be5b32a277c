package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

/**
 * Posted task form of scanLanDevice; the timeout is copied at posting and the callback may be
 * null.
 */
class MSmartUserDeviceManagerProxy$15
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final int scanTimeout;
  final MSmartDataCallback callback;

  MSmartUserDeviceManagerProxy$15(MSmartUserDeviceManagerProxy proxy, int scanTimeout, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.scanTimeout = scanTimeout;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.scanLanDevice(this.scanTimeout, this.callback);
  }
}
