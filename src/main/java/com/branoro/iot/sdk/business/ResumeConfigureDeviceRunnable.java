/*
 * Calls resumeConfigureDevice on the proxy's manager; it carries no arguments and no callback.
 */
package com.branoro.iot.sdk.business;

class ResumeConfigureDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;

  ResumeConfigureDeviceRunnable(MSmartUserDeviceManagerProxy proxy)
  {
    this.proxy = proxy;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.resumeConfigureDevice();
  }
}
