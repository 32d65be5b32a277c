/*
 * Wraps a connectCurDevice call for a device tag so it can be queued as a Runnable; run() forwards
 * the tag and callback unchanged to the proxy's manager.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ConnectCurDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String devTag;
  final MSmartCallback callback;

  ConnectCurDeviceRunnable(MSmartUserDeviceManagerProxy proxy, String devTag, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.devTag = devTag;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.connectCurDevice(this.devTag, this.callback);
  }
}
