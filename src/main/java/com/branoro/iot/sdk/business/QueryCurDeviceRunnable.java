/*
 * Defers a queryCurDevice request: run gives the stored data callback to the proxy's manager,
 * which answers through onComplete or onError.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class QueryCurDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final MSmartDataCallback callback;

  QueryCurDeviceRunnable(MSmartUserDeviceManagerProxy proxy, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.queryCurDevice(this.callback);
  }
}
