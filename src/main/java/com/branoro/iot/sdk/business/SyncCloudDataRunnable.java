/*
 * Defers a cloud data sync: run hands the completion callback to syncCloudData on the proxy's
 * manager, which reports completion or error through it.
 */
package com.branoro.iot.sdk.business;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;

class SyncCloudDataRunnable
  implements Runnable
{
  final MSmartUserDeviceManagerProxy proxy;
  final MSmartCallback callback;

  SyncCloudDataRunnable(MSmartUserDeviceManagerProxy proxy, MSmartCallback callback)
  {
    this.proxy = proxy;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.proxy.manager.syncCloudData(this.callback);
  }
}
