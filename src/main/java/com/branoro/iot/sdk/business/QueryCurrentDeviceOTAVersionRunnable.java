/*
 * Defers a queryCurrentDeviceOTAVersion lookup for one device. The device ID and data callback
 * captured at construction are passed unchanged to the proxy's manager when run.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class QueryCurrentDeviceOTAVersionRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceId;
  final MSmartDataCallback callback;

  QueryCurrentDeviceOTAVersionRunnable(MSmartUserDeviceManagerProxy proxy, String deviceId, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.deviceId = deviceId;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.queryCurrentDeviceOTAVersion(this.deviceId, this.callback);
  }
}
