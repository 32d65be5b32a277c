/*
 * Executes each ConfigStep delivered on the main looper: it records the step as current, reports
 * progress and then starts that step's work. Scanning and activation go to thread pools,
 * connecting uses a new DeviceChannel, and the id write and basic-info read send packets over the
 * open connection. Each of these hands off a callback that later posts the next step or fails the
 * run. sendStep resends a step and reconnects first when the channel is down.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ConfigStepHandler implements Handler.Callback {

    final ApDeviceConfig task;

    ConfigStepHandler(ApDeviceConfig task) {
        this.task = task;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Steps left in the queue after reset or failure arrive here in another state and are
        // ignored.
        if ((DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == task.state) && (1 == msg.what)) {
            // A resent step becomes current again, which the retry paths rely on when they
            // decrement currentStep.retryCount.
            task.currentStep = (ApDeviceConfig.ConfigStep)msg.obj;

            // 分发配网进度
            ApDeviceConfig.notifyStepUpdate(task, task.currentStep);

            // 处理配网动作
            switch (task.currentStep.step) {
                case FIND_DEVICE_IN_ROUTER: {
                    // Scans the router for up to 5000 ms for a device whose SSID matches; the
                    // result arrives on ApDeviceRouterFindCallback.
                    DeviceFinder scanner = new DeviceFinder(new RouterDeviceMatcher(this), 5000);
                    scanner.callback = new ApDeviceRouterFindCallback(this);
                    ThreadPools.getExecutor().execute(scanner);
                    break;
                }
                case CONNECT_DEVICE: {
                    // A new channel is built from the scanned serial and id, and ConnectCallback
                    // stores it in task.connection only on success.
                    DeviceChannel channel = new DeviceChannel(task.deviceInfo.deviceSn, task.deviceInfo.deviceId);
                    channel.addConnectionListener(new ConnectCallback(this));
                    channel.connect(task.foundDevice.deviceIP, task.foundDevice.devicePort);
                    break;
                }
                case WRITE_DEVICE_ID: {
                    // The id is written only when the device id equals
                    // StringUtils.buildDeviceId(null, null) or is "0"; any other id is kept and
                    // the step is skipped.
                    String id = StringUtils.buildDeviceId(null, null);
                    if (id.equals(task.deviceInfo.deviceId) || task.deviceInfo.deviceId.equals("0")) {
                        if ((task.connection != null) && task.connection.isConnected()) {
                            // 构建配网请求包
                            AuthPayload body = new AuthPayload(task.deviceInfo.deviceSn,
                                    StringUtils.buildDeviceId(task.deviceInfo.deviceSn, task.deviceInfo.deviceType));
                            // The request carries the connection token and a new packet id, and
                            // its reply is decoded as StringResult for WriteIdCallback.
                            TransportPacket send = new TransportPacket(task.connection.token, (short)0x43,
                                    (short)0x8043, Packet.nextId(), body.encode());
                            send.requireResponse();

                            // 发送请求包
                            task.dispatcher.executeAsync(task.connection, send, new ClassResult<>(StringResult.class),
                                    new WriteIdCallback(this));
                        } else if (task.currentStep.retryCount > 0) {
                            // Each disconnect spends one retry while sendStep reconnects; with the
                            // 2 retries set by ConnectCallback, two attempts are made before the
                            // run fails.
                            task.currentStep.retryCount -= 1;
                            sendStep(task.currentStep);

                            Logger.w("Write device id failed as socket disconnect,retry connect it!");
                        } else {
                            Logger.w("Write device id failed as socket disconnected!");

                            MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_DEVICE_DISCONNECT, "Device disconnected");
                            ApDeviceConfig.notifyFailure(task, error);
                        }
                    } else {
                        Logger.i("No need to write device: " + task.deviceInfo.deviceId);

                        // 跳转到获取设备基础信息阶段
                        ApDeviceConfig.ConfigStep step = task.new ConfigStep(task.currentStep.stepIndex + 1, 2,
                                MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
                        // Skipping keeps the numbering, so basic info is step 4 on either path,
                        // with two retries.
                        task.stepMessageHandler.sendMessage(step.toMessage());
                    }
                    break;
                }
                case GET_DEVICE_BASIC_INFO: {
                    if ((task.connection != null) && task.connection.isConnected()) {
                        // Send control packet
                        ControlPayload body = new ControlPayload(task.foundDevice.deviceType,
                                Frame.nextSequence(), new byte[19]);
                        // The body holds the scanned device type, a new frame sequence and a
                        // 19-byte zero payload; the reply is decoded as DeviceByteShortResult for
                        // GetBasicInfoCallback.
                        TransportPacket send = new TransportPacket(task.connection.token, (short)0x20,
                                (short)0x8020, Packet.nextId(), body.encode());
                        send.requireResponse();

                        // 发送请求包
                        task.dispatcher.executeAsync(task.connection, send, new ClassResult<>(DeviceByteShortResult.class),
                                new GetBasicInfoCallback(this));
                    } else if (task.currentStep.retryCount > 0) {
                        task.currentStep.retryCount -= 1;
                        sendStep(task.currentStep);

                        Logger.d("Get device a0 info failed as socket disconnected,retry it!");
                    } else {
                        Logger.w("Get device a0 info failed as socket disconnected!");

                        MSmartErrorMessage error = ApDeviceConfig.createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_DEVICE_DISCONNECT, "Device disconnected");
                        ApDeviceConfig.notifyFailure(task, error);
                    }
                    break;
                }
                case ACTIVE_DEVICE: {
                    ThreadPools.getSingleThreadExecutor().execute(new ApDeviceBindRunnable(this));
                    break;
                }
                // Any other step kind starts no work and posts no next step.
                default: {
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Resends the step at once when the channel is open. Otherwise it registers a
     * ConnectionCallback holding the step and reconnects the existing channel to the scanned
     * address. Callers decrement retryCount before calling.
     */
    final void sendStep(ApDeviceConfig.ConfigStep step) {
        // 如果通道可用,直接发送请求
        if ((task.connection != null) && task.connection.isConnected()) {
            task.stepMessageHandler.sendMessage(step.toMessage());
        } else {
            // 重新连接设备通道
            ConnectionCallback socketCallback = new ConnectionCallback(this, step);
            task.connection.addConnectionListener(socketCallback);
            task.connection.connect(task.foundDevice.deviceIP, task.foundDevice.devicePort);
        }
    }
}
