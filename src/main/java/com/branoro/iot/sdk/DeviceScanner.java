/*
 * Singleton that finds devices on the local network by repeating a UDP scan broadcast. start()
 * creates a HandlerThread whose handler, through ScanHandlerCallback, sends one round and queues
 * the next after broadcastInterval. DeviceScanReceiver turns the replies into results for the
 * registered ScanListeners. register() and unregister() attach the receiver to ports 7083 and
 * 15000 separately from start(), and stop() unregisters those ports, stops the BroadcastClient and
 * quits the thread.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class DeviceScanner{
  private static final DeviceScanner instance = new DeviceScanner();

  public static DeviceScanner getInstance() {
    return instance;
  }

  private final BroadcastClient.PacketListener receiver = new DeviceScanReceiver(this);

  /**
   * Created by start() and set to null by stop(); ScanHandlerCallback reads it to schedule the
   * next round.
   */
  Handler handler;

  private HandlerThread scanThread;

  final Set<ScanListener> listeners = new CopyOnWriteArraySet<>();

  private final Handler.Callback callback = new ScanHandlerCallback(this);

  /**
   * ScanHandlerCallback checks this, so a message handled after stop() sends nothing.
   */
  volatile boolean running;

  /**
   * Delay in milliseconds between rounds; 20000 by default and restored by stop().
   */
  volatile int broadcastInterval = 20000;

  private DeviceScanner() {
  }

  public final boolean addListener(ScanListener listener) {
    return listener != null && listeners.add(listener);
  }

  public final boolean removeListener(ScanListener listener) {
    return listener != null && listeners.remove(listener);
  }

  public final synchronized void start() {
    if (!running) {
      scanThread = new HandlerThread("ScanDeviceThread");
      scanThread.start();
      handler = new Handler(scanThread.getLooper(), callback);
      BroadcastClient.getInstance().addListener(receiver);
      BroadcastClient client = BroadcastClient.getInstance();
      ExecutorService executor = ThreadPools.getCachedThreadExecutor();
      if (executor == null) {
        throw new NullPointerException();
      }
      client.executor = executor;
      running = true;
    }
    // Also runs when already started, so a repeated start() asks for an immediate round and drops
    // the pending delayed one.
    handler.removeMessages(0X01);
    handler.sendEmptyMessage(0x01);
  }

  public final synchronized void stop() {
    if (running) {
      running = false;
      broadcastInterval = 20000;
      unregister();
      BroadcastClient.getInstance().stop();
      handler.removeMessages(0X01);
      // The interrupt breaks a round sleeping inside sendScanBroadcast, which then returns false
      // instead of finishing its sends.
      scanThread.interrupt();
      scanThread.quit();
      handler = null;
    }
  }

  public final synchronized void setBroadcastInterval(int interval) {
    Logger.log("setBroadcastInterval: " + interval);
    // Clamped to the range 2000 to 60000 ms, so 500 becomes 2000 and 90000 becomes 60000; the new
    // value applies when the next round is scheduled.
    if (interval <= 2000) {
      interval = 2000;
    }
    if (interval >= 60000) {
      interval = 60000;
    }
    broadcastInterval = interval;
  }

  public final synchronized void register() {
    BroadcastClient.getInstance().addPortListener(7083, receiver);
    BroadcastClient.getInstance().addPortListener(15000, receiver);
  }

  public final synchronized void unregister() {
    BroadcastClient.getInstance().removePortListener(7083, receiver);
    BroadcastClient.getInstance().removePortListener(15000, receiver);
  }

  static boolean sendScanBroadcast() {
    try {
      Logger.log("Send device scan broadcast...");
      byte[] payload;
      final NamedPayload namedPayload = new NamedPayload();
      // The payload is the code byte, a byte holding the name's length and the name's bytes; with
      // a null or blank name it is just the code and 0.
      if(namedPayload.name != null && namedPayload.name.trim().length() >0){
        payload = new byte[(2 + namedPayload.name.getBytes().length)];
        payload[0] = namedPayload.code;
        payload[1] = (byte)(namedPayload.name.getBytes().length);
        System.arraycopy(namedPayload.name.getBytes(), 0, payload, 2, namedPayload.name.getBytes().length);
      }
      else{
        payload = new byte[(2)];
        payload[0] = namedPayload.code;
        payload[1] = 0;
      }
      // Sequence 0x92 marks the request, so DeviceScanReceiver can drop it when the broadcast
      // comes back.
      final Packet pkt = Packet.create(payload, (short) 0x92, 0,
              StringUtils.buildDeviceId(null, null), true, true);

      if (pkt == null) {
        throw new IllegalArgumentException("Create broadcast datagram parse failed!");
      }

      pkt.messageId = (ByteUtils.randomInt(10000));
      final DatagramPacket packet = BroadcastClient.createPacket(pkt.toBytes(),
              BroadcastClient.getBroadcastAddress(AppConfig.getInstance().broadcastAddress));
      // Sent three times with 200, 400 and 800 ms pauses, so one round blocks the scan thread
      // about 1.4 s before ScanHandlerCallback schedules the next.
      BroadcastClient.getInstance().send(packet);

      TimeUnit.MILLISECONDS.sleep(200);

      BroadcastClient.getInstance().send(packet);

      TimeUnit.MILLISECONDS.sleep(400);

      BroadcastClient.getInstance().send(packet);

      TimeUnit.MILLISECONDS.sleep(800);
      return true;
    } catch (InterruptedException | UnknownHostException e) {
      e.printStackTrace();
      return false;
    }
  }

  public interface ScanListener {
    void onScanResult(DeviceScanResult result);
  }
}
