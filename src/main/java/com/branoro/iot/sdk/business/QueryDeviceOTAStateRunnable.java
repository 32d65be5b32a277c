/*
 * Defers a queryDeviceOTAState request. Its run method forwards the stored device ID and data
 * callback to the proxy's manager, which answers through that callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class QueryDeviceOTAStateRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceId;
  final MSmartDataCallback callback;

  QueryDeviceOTAStateRunnable(MSmartUserDeviceManagerProxy proxy, String deviceId, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.deviceId = deviceId;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.queryDeviceOTAState(this.deviceId, this.callback);
  }
}
