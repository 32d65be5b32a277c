/*
 * Runnable that passes a parsed state payload to the device channel registry, keyed by the
 * device's serial number. It logs only when that update reports success, so a failed update passes
 * without a message.
 */
package com.branoro.iot.sdk;

/**
 * 异步更新设备状态任务
 */
final class DeviceStateUpdateTask implements Runnable {

    final PushMessageHandler handler;
    final Device device;
    final byte[] stateData;

    DeviceStateUpdateTask(PushMessageHandler handler, Device device, byte[] stateData) {
        this.handler = handler;
        this.device = device;
        this.stateData = stateData;
    }

    @Override
    public final void run() {
        if (DeviceChannelRegistry.getInstance().updateDeviceStatus(device.deviceSn, stateData)) {
            Logger.i("Device state update success!");
        }
    }
}
