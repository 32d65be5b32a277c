package com.branoro.iot.sdk.business;

/**
 * Posted task that resumes device configuration on the main thread.
 */
class MSmartUserDeviceManagerProxy$19
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  MSmartUserDeviceManagerProxy$19(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.resumeConfigureDevice();
  }
}
