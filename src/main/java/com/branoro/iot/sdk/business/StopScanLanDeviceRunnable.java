/*
 * Calls stopScanLanDevice on the proxy's manager, with no arguments or callback.
 */
package com.branoro.iot.sdk.business;

class StopScanLanDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  StopScanLanDeviceRunnable(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.stopScanLanDevice();
  }
}
