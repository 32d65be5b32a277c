/*
 * Holds the arguments of a confirmDeviceApply call, including the accept decision, and replays
 * them unchanged on the proxy's manager when the Runnable is executed.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ConfirmDeviceApplyRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final String account;
  final boolean accept;
  final MSmartCallback callback;

  ConfirmDeviceApplyRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, String account, boolean accept, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.deviceID = deviceID;
    this.account = account;
    this.accept = accept;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    // The outcome reaches the caller only through the callback; run() itself returns nothing.
    this.proxy.manager.confirmDeviceApply(this.deviceID, this.account, this.accept, this.callback);
  }
}
