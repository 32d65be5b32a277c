/*
 * Answers a device-manager request made without a login. Its run method reports
 * CODE_USER_NOT_LOGGED to the error callback with a fixed message and no extras. Because it uses
 * the three-argument MSmartErrorMessage constructor, the sub code is 0.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

class DeviceNotLoggedInRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final MSmartErrorCallback callback;

  DeviceNotLoggedInRunnable(MSmartUserDeviceManagerProxy proxy, MSmartErrorCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_USER_NOT_LOGGED, "User not login, please login first!", null));
  }
}
