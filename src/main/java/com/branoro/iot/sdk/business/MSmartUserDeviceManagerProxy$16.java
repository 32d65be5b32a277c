package com.branoro.iot.sdk.business;

/**
 * Posted task that stops the LAN scan on the main thread.
 */
class MSmartUserDeviceManagerProxy$16
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  MSmartUserDeviceManagerProxy$16(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.stopScanLanDevice();
  }
}
