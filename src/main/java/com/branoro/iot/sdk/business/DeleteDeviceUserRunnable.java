/*
 * Holds the arguments of one deleteDeviceUser request so it can run later as a Runnable. Its run
 * method forwards account, deviceID and callback unchanged to the proxy's manager, which reports
 * completion or error through the callback.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class DeleteDeviceUserRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String account;
  final String deviceID;
  final MSmartCallback callback;

  DeleteDeviceUserRunnable(MSmartUserDeviceManagerProxy proxy, String account, String deviceID, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.account = account;
    this.deviceID = deviceID;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.deleteDeviceUser(this.account, this.deviceID, this.callback);
  }
}
