package com.branoro.iot.sdk.business;

/**
 * Posted task that stops device configuration on the main thread.
 */
class MSmartUserDeviceManagerProxy$20
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  MSmartUserDeviceManagerProxy$20(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.stopConfigureDevice();
  }
}
