/*
 * Defers a sendDataToDirectDevice call: run passes the bytes and the data callback to the proxy's
 * manager.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;

class SendDataToDirectDeviceRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  /**
   * The array is not copied, so changes the caller makes before run alter what is sent.
   */
  final byte[] data;
  final MSmartDataCallback callback;

  SendDataToDirectDeviceRunnable(MSmartUserDeviceManagerProxy proxy, byte[] data, MSmartDataCallback callback)
  {
    this.proxy = proxy;
    this.data = data;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.sendDataToDirectDevice(this.data, this.callback);
  }
}
