/*
 * Defers a getDeviceTypeName lookup. The constructor captures the device type string and the data
 * callback, and run passes both unchanged to the proxy's manager, which answers through the
 * callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class GetDeviceTypeNameRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceType;
  final MSmartDataCallback callback;

  GetDeviceTypeNameRunnable(MSmartUserDeviceManagerProxy proxy, String deviceType, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.deviceType = deviceType;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.getDeviceTypeName(this.deviceType, this.callback);
  }
}
