/*
 * Defers a LAN scan: run passes the timeout and the data callback to the scanLanDevice method of
 * the proxy's manager.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class ScanLanDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  /**
   * Passed through unchecked, so zero or negative values reach the manager as they are.
   */
  final int scanTimeout;
  final MSmartDataCallback callback;

  ScanLanDeviceRunnable(MSmartUserDeviceManagerProxy proxy, int scanTimeout, MSmartDataCallback callback)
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
