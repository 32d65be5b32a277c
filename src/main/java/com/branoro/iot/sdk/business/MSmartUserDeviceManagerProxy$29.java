package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Posted task that reports not-logged-in error 4353 on the main thread; the callback must be
 * non-null when posted.
 */
class MSmartUserDeviceManagerProxy$29
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final MSmartErrorCallback callback;

  MSmartUserDeviceManagerProxy$29(MSmartUserDeviceManagerProxy proxy, MSmartErrorCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.callback.onError(new MSmartErrorMessage(4353, "User not login, please login first!", null));
  }
}
