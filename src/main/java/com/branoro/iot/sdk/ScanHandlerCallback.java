package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Runs one scan round for each message 0x01, then schedules the next after broadcastInterval.
 */
final class ScanHandlerCallback
        implements Handler.Callback {

  ScanHandlerCallback(DeviceScanner scanner) {
    this.scanner = scanner;
  }

  final DeviceScanner scanner;

  @Override
  public final boolean handleMessage(Message message) {
    // Stale messages after stop() are consumed without rescheduling.
    if (!scanner.running || message.what != 0x01) {
      return true;
    }
    Logger.log("Send scan device broadcast.........." + scanner.broadcastInterval);
    DeviceScanner.sendScanBroadcast();
    // The handler may already be nulled by stop() while the broadcast was blocking. A round that
    // start() asked for meanwhile stays queued and schedules the next one itself.
    if (scanner.handler != null && !scanner.handler.hasMessages(0X01)) {
      scanner.handler.sendEmptyMessageDelayed(0X01, scanner.broadcastInterval);
    }
    return true;
  }
}
