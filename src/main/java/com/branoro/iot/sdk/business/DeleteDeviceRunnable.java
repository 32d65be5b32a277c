/*
 * Wraps a deleteDevice call as a Runnable; nothing happens at construction, and the device ID and
 * callback reach the proxy's manager only when run() executes.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class DeleteDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final MSmartCallback callback;

  DeleteDeviceRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.deviceID = deviceID;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.deleteDevice(this.deviceID, this.callback);
  }
}
