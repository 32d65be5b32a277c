package com.branoro.iot.sdk;

/**
 * 功能：Bytes到Session以发送数据包的任务
 */
final class ByteSendTask implements Runnable {

    final DeviceSession owner;
    final byte[] data;

    ByteSendTask(DeviceSession session, byte[] data) {
        this.owner = session;
        this.data = data;
    }

    @Override
    public final void run() {
        // Data is silently dropped if the connection closed between queuing and running.
        // A live socket has running set; connected is only set while connecting.
        if (!owner.connection.running) {
            return;
        }

        if (!owner.connection.send(data)) {
            owner.onSendFailed();
        }
    }
}
