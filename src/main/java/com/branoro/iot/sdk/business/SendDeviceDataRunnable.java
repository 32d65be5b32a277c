/*
 * Defers sending a byte payload to the device with the given ID by forwarding deviceID, data and
 * callback to sendDeviceData. The array is kept by reference, so changes the caller makes before
 * run alter what is sent.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class SendDeviceDataRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final byte[] data;
  final MSmartDataCallback callback;

  SendDeviceDataRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, byte[] data, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.deviceID = deviceID;
    this.data = data;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.sendDeviceData(this.deviceID, this.data, this.callback);
  }
}
