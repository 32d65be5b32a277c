/*
 * Calls stopConfigureDevice on the proxy's manager; it takes no arguments and reports nothing
 * back.
 */
package com.branoro.iot.sdk.business;

class StopConfigureDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  StopConfigureDeviceRunnable(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.stopConfigureDevice();
  }
}
