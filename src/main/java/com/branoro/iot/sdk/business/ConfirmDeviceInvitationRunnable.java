/*
 * Defers a confirmDeviceInvitation call: the device ID, account, accept flag and callback are
 * captured at construction and handed to the proxy's manager in that order when run() executes.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class ConfirmDeviceInvitationRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final String deviceID;
  final String account;
  final boolean accept;
  final MSmartCallback callback;

  ConfirmDeviceInvitationRunnable(MSmartUserDeviceManagerProxy proxy, String deviceID, String account, boolean accept, MSmartCallback callback)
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
    // proxy.manager is looked up here, at run time, not when the Runnable was built.
    this.proxy.manager.confirmDeviceInvitation(this.deviceID, this.account, this.accept, this.callback);
  }
}
