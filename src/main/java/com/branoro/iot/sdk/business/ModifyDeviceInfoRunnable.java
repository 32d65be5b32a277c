/*
 * Defers a modifyDeviceInfo request. The device ID, new name, extra info and callback are captured
 * at construction and forwarded, in that order, to the proxy's manager when run.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ModifyDeviceInfoRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final String deviceName;
  final String extraInfo;
  final MSmartCallback callback;

  ModifyDeviceInfoRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, String deviceName, String extraInfo, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.deviceID = deviceID;
    this.deviceName = deviceName;
    this.extraInfo = extraInfo;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.modifyDeviceInfo(this.deviceID, this.deviceName, this.extraInfo, this.callback);
  }
}
