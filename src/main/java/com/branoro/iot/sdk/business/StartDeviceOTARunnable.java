/*
 * Defers the start of a firmware update for one device: run passes the device ID and the
 * completion callback to startDeviceOTA on the proxy's manager.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class StartDeviceOTARunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceId;
  final MSmartCallback callback;

  StartDeviceOTARunnable(MSmartUserDeviceManagerProxy proxy, String deviceId, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.deviceId = deviceId;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.startDeviceOTA(this.deviceId, this.callback);
  }
}
