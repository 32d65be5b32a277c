/*
 * Runs a device Wi-Fi provisioning as a step machine on its own HandlerThread. runStep queues step
 * 1 as a what=1 message, and MainHandler makes that message's StepInfo the currentStep.
 * MainHandler runs the phone-side steps itself: enabling Wi-Fi, joining the router or the device
 * AP, and finding the device AP. Every other step goes to fallbackCallback, a Handler.Callback
 * slot that both ConnectStepHandler and ApStepHandler fit; those talk to the device over the
 * shared connection. A step moves on by queuing the next StepInfo, stops through finishStep on a
 * failure or a pause for user action, or ends the run through completeConfig. currentStep,
 * connection, configParams and deviceInfo are read both on the handler thread and by tasks that
 * steps start on ThreadPools executors, and results reach the caller through runnables posted to
 * handler.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

/**
 * The inherited state field acts as this class's run flag. STEP_FIND_IN_ROUTER means a run is
 * active. STEP_CONNECT_ROUTER means the run is paused for the user, and checkPrerequisites may
 * resume it. STEP_FIND_IN_AP means idle, as set by reset, completeConfig and a non-pausing
 * finishStep.
 */
public final class ApConfigManager extends DeviceConfigProcessor implements BaseListener {

    /**
     * Application context of the active run, taken in runStep. reset, completeConfig and a
     * non-pausing finishStep set it to null, and the Wi-Fi tasks need it, so steps must not run
     * after those calls.
     */
    Context context;

    /**
     * TCP连接管理器,用于维护和监听TCP连接
     */
    DeviceChannel connection;

    /**
     * 设备配网校验器,用于在设备配网时做各种准备条件和校验
     */
    ConfigCheck pendingCheck;

    /**
     * Resume check that passes when the phone's current Wi-Fi network matches the expected SSID; a
     * null WifiInfo or an empty SSID fails it.
     */
    final class SsidCheck extends ConfigCheck {
        private final String ssid;

        public SsidCheck(StepInfo step, String ssid) {
            super(step);
            this.ssid = ssid;
        }

        @Override
        public boolean check() {
            WifiInfo info = ComponentInitializer.getInstance().getWifiController().getConnectionInfo();
            if (null == info || TextUtils.isEmpty(info.getSSID())) {
                return false;
            }
            // Android reports SSIDs wrapped in double quotes, so both sides drop quotes and are
            // lowercased, which makes the comparison case-insensitive.
            String currentSsid = StringUtils.stripQuotes(info.getSSID()).toLowerCase();
            String targetSsid = StringUtils.stripQuotes(ssid).toLowerCase();

            // A target ending in xxxx is a wildcard for the part after its last underscore. For
            // example, target "Net_XXXX" becomes prefix "net_", so current "NET_51A2" (lowercased
            // "net_51a2") matches, while "net51a2" does not.
            if (targetSsid.endsWith("xxxx")) {
                String prefix = targetSsid.substring(0, targetSsid.lastIndexOf("_") + 1);
                return currentSsid.startsWith(prefix);
            }
            return currentSsid.equals(targetSsid);
        }
    }

    /**
     * A condition that is re-tested when a paused run resumes. finishStep(error, true, check)
     * stores it in pendingCheck, tied to the StepInfo it was made for.
     */
    abstract class ConfigCheck {

        protected final StepInfo step;

        protected MSmartCallback callback;

        /**
         * 实例化一个设备运行检测器.
         */
        public ConfigCheck(StepInfo step) {
            this.step = step;
        }

        public final StepInfo getStep() {
            return step;
        }

        /**
         * Runs check on the caller's thread, then posts to handler either ApCompleteRunnable or
         * ApErrorRunnable, each given this check, so the outcome travels through handler instead
         * of being returned.
         */
        public final void runCheck() {
            boolean result = this.check();
            if (result) {
                handler.post(new ApCompleteRunnable(this));
            } else {
                handler.post(new ApErrorRunnable(this));
            }
        }

        /**
         * 执行设备相关配网校验
         */
        public abstract boolean check();

        /**
         * 配网校验的回调接口
         * */
        public final void setCallback(MSmartCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * 硬件链接管理和状态机.包含了配网所需的所有通信逻辑处理,状态机等.
     */
    final class ConnectStepHandler implements Handler.Callback {
        /**
         * Lets code that holds this handler reach the enclosing manager.
         */
        final ApConfigManager manager = ApConfigManager.this;

        @Override
        public boolean handleMessage(Message msg) {
            // msg itself is not read, so currentStep must already hold the step to run;
            // MainHandler sets it from the same message before delegating.
            switch (currentStep.stepName) {
                case CONNECT_DEVICE: {
                    // A fresh channel is opened on each attempt and this branch does not store it
                    // in connection; RouterDeviceConnectListener receives the outcome of the
                    // connect.
                    DeviceChannel client = new DeviceChannel(deviceInfo.deviceSn,
                            deviceInfo.deviceId);
                    client.addConnectionListener(new RouterDeviceConnectListener(this));
                    Logger.info("Connect device when config device...............");
                    client.connect(deviceEndpoint.deviceIP, deviceEndpoint.devicePort);
                    break;
                }
                // In this flow WRITE_DEVICE_ID and GET_DEVICE_BASIC_INFO send nothing to the
                // device. Each queues the next step as step + 1 with no retries, so step 4 at
                // WRITE_DEVICE_ID leads to step 5 GET_DEVICE_BASIC_INFO, then step 6
                // WRITE_WIFI_CONFIGURATION.
                case WRITE_DEVICE_ID: {
                    StepInfo step = new StepInfo(currentStep.step + 1, 0,
                            MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
                    messageHandler.sendMessage(step.toMessage());
                    break;
                }

                case GET_DEVICE_BASIC_INFO: {
                    StepInfo step = new StepInfo(currentStep.step + 1, 0,
                            MSmartDeviceConfigStep.WRITE_WIFI_CONFIGURATION);
                    messageHandler.sendMessage(step.toMessage());
                    break;
                }

                case WRITE_WIFI_CONFIGURATION: {
                    if (null != connection && connection.isConnected()) {
                        // The payload carries the router SSID, password, BSSID and the random code
                        // bytes, and WriteWifiConfigCallback handles the ByteResult reply.
                        DevicePayload payload = new DevicePayload(
                                configParams.routerSsid,
                                configParams.routerPassword,
                                configParams.routerBssid,
                                configParams.randomCodeArray
                        );
                        TransportPacket packet = new TransportPacket(
                                connection.token,
                                (short) 0x70,
                                (short) 0x8070,
                                Packet.nextId(),
                                payload.encode());
                        requestSender.executeAsync(connection, packet,
                                new ClassResult<>(
                                        ByteResult.class),
                                new WriteWifiConfigCallback(this));
                    } else {
                        // With the socket down, each pass spends one retry. A step queued with
                        // retryCount 2 gets two reconnect attempts through resendStep, and the
                        // third disconnected pass ends the run with
                        // CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT.
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            resendStep(currentStep);
                            Logger.error("Write wifi configuration failed as socket " +
                                    "disconnected,retry connect device!");
                        } else {
                            Logger.error("Write wifi configuration failed as socket disconnected!");
                            MSmartErrorMessage error = createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT,
                                    "Device disconnect!");
                            finishStep(error, false, null);
                        }
                    }
                    break;
                }

                // SWITCH_STA is also skipped in this flow: RECONNECT_ROUTER is queued as step + 1.
                case SWITCH_STA: {
                    StepInfo step = new StepInfo(currentStep.step + 1, 0,
                            MSmartDeviceConfigStep.RECONNECT_ROUTER);
                    messageHandler.sendMessage(step.toMessage());
                    break;
                }

                case RECONNECT_ROUTER: {
                    // The device socket is closed before the router join starts. forceConnect is
                    // false in this flow, while ApStepHandler sets it to true.
                    connection.disconnect();
                    Bundle bundle = new Bundle();
                    bundle.putString("password", configParams.routerPassword);
                    int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configParams.routerSecurityParams);
                    WifiConnectTask task = new WifiConnectTask(context, configParams.routerSsid, securityType, bundle);
                    task.forceConnect = false;
                    task.callback = new ReconnectRouterCallback(this);
                    ThreadPools.getExecutor().execute(task);
                    break;
                }

                // Router and WAN lookups both run the same task with the device SN, the device
                // SSID and the random code string, and RouterFindCallback receives its data.
                case FIND_DEVICE_IN_ROUTER:
                case FIND_DEVICE_IN_WAN: {
                    FindDeviceInWanTask task = new FindDeviceInWanTask(
                            deviceInfo.deviceSn,
                            deviceInfo.deviceSsid,
                            configParams.randomCodeStr,
                            60000);
                    task.dataCallback = new RouterFindCallback(this);
                    ThreadPools.getExecutor().execute(task);
                    break;
                }

                case ACTIVE_DEVICE: {
                    ThreadPools.getSingleThreadExecutor().execute(new BindDeviceRunnable(this));
                    break;
                }

                case SET_SECRET_KEY: {
                    // deviceMode 2 skips the secret key exchange and jumps to WRITE_DEVICE_ID as
                    // step + 1. Any other mode sends configParams.secretKey and lets
                    // RouterVerifySecretCallback read the SecondByteResult reply.
                    if (2 == deviceMode) {
                        StepInfo step = new StepInfo(currentStep.step + 1, 0,
                                MSmartDeviceConfigStep.WRITE_DEVICE_ID);
                        messageHandler.sendMessage(step.toMessage());
                    } else {
                        if (null != connection && connection.isConnected()) {
                            StringPayload payload = new StringPayload(configParams.secretKey);
                            TransportPacket packet = new TransportPacket(
                                    connection.token,
                                    (short) 0x75,
                                    (short) 0x8075,
                                    Packet.nextId(),
                                    payload.encode());
                            requestSender.executeAsync(connection, packet,
                                    new ClassResult<>(
                                            SecondByteResult.class),
                                    new RouterVerifySecretCallback(this));
                        } else {
                            if (currentStep.retryCount > 0) {
                                currentStep.retryCount--;
                                resendStep(currentStep);
                                Logger.error("Verify secret failed failed as socket " +
                                        "disconnected,retry connect device!");
                            } else {
                                Logger.error("Verify secret failed failed as socket disconnected!");
                                MSmartErrorMessage error = createError(MSmartErrorCode.CODE_VERIFY_SECRET_FAILED, MSmartErrorCode.CODE_VERIFY_SECRET_DEVICE_DISCONNECT,
                                        "Device disconnect!");
                                finishStep(error, false, null);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }

        /**
         * Re-runs step by queuing it again when the channel is up. Otherwise it reconnects to the
         * device's IP and port, with a RouterConnectListener that holds the step. The caller has
         * already spent one retry, and connection must be non-null on the reconnect path.
         */
        private void resendStep(StepInfo step) {
            if (null != connection && connection.isConnected()) {
                messageHandler.sendMessage(step.toMessage());
            } else {
                RouterConnectListener listener = new RouterConnectListener(this, step);
                connection.addConnectionListener(listener);
                connection.connect(deviceEndpoint.deviceIP, deviceEndpoint.devicePort);
            }
        }
    }

    /**
     * Device-side steps for the AP flow. Unlike ConnectStepHandler, it writes the device id, reads
     * basic info and sends the station switch itself. It marks these requests with
     * requireResponse, and it can recreate the channel when resending.
     */
    final class ApStepHandler implements Handler.Callback {
        /** The manager; its callbacks name it either way. */
        final ApConfigManager manager = ApConfigManager.this;
        final ApConfigManager owner = manager;

        @Override
        public boolean handleMessage(Message msg) {
            switch (currentStep.stepName) {
                case CONNECT_DEVICE: {
                    DeviceChannel client = new DeviceChannel(deviceInfo.deviceSn, deviceInfo.deviceId);
                    client.addConnectionListener(new ApDeviceConnectListener(this));
                    Logger.info("Connect device when config device...............");
                    client.connect(deviceEndpoint.deviceIP, deviceEndpoint.devicePort);
                    break;
                }
                case WRITE_DEVICE_ID: {
                    // The id is written only when the device still reports "0" or the id that
                    // StringUtils.buildDeviceId builds from null inputs. The new id is built from
                    // the device SN and type.
                    if (StringUtils.buildDeviceId(null, null).equals(deviceInfo.deviceId)
                            || deviceInfo.deviceId.equals("0")) {
                        if (connection != null && connection.isConnected()) {
                            AuthPayload payload = new AuthPayload(deviceInfo.deviceSn,
                                    StringUtils.buildDeviceId(deviceInfo.deviceSn, deviceInfo.deviceType));
                            TransportPacket packet = new TransportPacket(
                                    connection.token,
                                    (short) 0x43,
                                    (short) 0x8043,
                                    Packet.nextId(),
                                    payload.encode());
                            packet.requireResponse();
                            requestSender.executeAsync(connection, packet,
                                    new ClassResult<>(
                                            StringResult.class),
                                    new WriteDeviceIdCallback(this));
                        } else {
                            if (currentStep.retryCount > 0) {
                                currentStep.retryCount--;
                                resendStep(currentStep);
                                Logger.error("Write device id failed as socket disconnect,retry connect it!");
                            } else {
                                Logger.error("Write device id failed as socket disconnected!");
                                MSmartErrorMessage error = createError(MSmartErrorCode.CODE_WRITE_ID_FAILED, MSmartErrorCode.CODE_WRITE_ID_DEVICE_DISCONNECT,
                                        "Device disconnected");
                                finishStep(error, false, null);
                            }
                        }
                    } else {
                        Logger.info("No need to write device: " + deviceInfo.deviceId);
                        // A device that already has its own id skips straight to
                        // GET_DEVICE_BASIC_INFO, which is queued with two retries for reconnects.
                        StepInfo step = new StepInfo(currentStep.step + 1, 2,
                                MSmartDeviceConfigStep.GET_DEVICE_BASIC_INFO);
                        messageHandler.sendMessage(step.toMessage());
                    }
                    break;
                }

                case GET_DEVICE_BASIC_INFO: {
                    if (null != connection && connection.isConnected()) {
                        // The control body is a zeroed 19-byte array, framed with the device type
                        // and the next frame sequence. GetDeviceInfoCallback parses the
                        // DeviceByteShortResult reply.
                        ControlPayload payload = new ControlPayload(
                                deviceEndpoint.deviceType,
                                Frame.nextSequence(),
                                new byte[19]);
                        TransportPacket packet = new TransportPacket(
                                connection.token,
                                (short) 0x20,
                                (short) 0x8020,
                                Packet.nextId(),
                                payload.encode());
                        packet.requireResponse();
                        requestSender.executeAsync(connection, packet,
                                new ClassResult<>(
                                        DeviceByteShortResult.class),
                                new GetDeviceInfoCallback(this));
                    } else {
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            resendStep(currentStep);
                            Logger.warn("Get device a0 info failed as socket disconnected,retry it!");
                        } else {
                            Logger.error("Get device a0 info failed as socket disconnected!");
                            MSmartErrorMessage error = createError(MSmartErrorCode.CODE_GET_A0_FAILED, MSmartErrorCode.CODE_GET_A0_DEVICE_DISCONNECT,
                                    "Device disconnected");
                            finishStep(error, false, null);
                        }
                    }
                    break;
                }

                case WRITE_WIFI_CONFIGURATION: {
                    if (null != connection && connection.isConnected()) {
                        int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configParams.routerSecurityParams);
                        // Maps the router's security type to the code byte that is sent: TYPE_A
                        // gives 0, TYPE_B gives 1 and TYPE_C gives 2. Any other type, such as
                        // TYPE_D, keeps -1 and is then sent as 1.
                        int securityCode = -1;
                        if (securityType == WifiSecurity.Type.TYPE_B) {
                            securityCode = 1;
                        } else if (WifiSecurity.Type.TYPE_C == securityType) {
                            securityCode = 2;
                        } else if (WifiSecurity.Type.TYPE_A == securityType) {
                            securityCode = 0;
                        }
                        if (securityCode == -1) {
                            // 暂且计当做B类处理
                            securityCode = 1;
                        }
                        DeviceAddressPayload payload = new DeviceAddressPayload(
                                configParams.routerSsid,
                                configParams.routerPassword,
                                (byte) securityCode
                        );
                        TransportPacket packet = new TransportPacket(
                                connection.token,
                                (short) 0x68,
                                (short) 0x8068,
                                Packet.nextId(),
                                payload.encode());
                        packet.requireResponse();
                        requestSender.executeAsync(connection,
                                packet,
                                new ClassResult<>(
                                        TwoByteResult.class),
                                new ApWriteWifiConfigCallback(this));
                    } else {
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            resendStep(currentStep);
                            Logger.warn("Write wifi configuration failed as socket disconnected,retry it!");
                        } else {
                            Logger.error("Write wifi configuration failed as socket disconnected!");
                            MSmartErrorMessage error = createError(MSmartErrorCode.CODE_WRITE_WIFI_CFG_FAILED, MSmartErrorCode.CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT,
                                    "Device disconnected");
                            finishStep(error, false, null);
                        }
                    }
                    break;
                }

                case SWITCH_STA: {
                    if (null != connection && connection.isConnected()) {
                        // The empty payload is not sent; the body is the single byte 0x02.
                        EmptyPayload payload = new EmptyPayload();
                        TransportPacket packet = new TransportPacket(
                                connection.token,
                                (short) 0x81,
                                (short) 0x8081,
                                Packet.nextId(),
                                new byte[]{0x02});
                        requestSender.executeAsync(connection, packet,
                                new ClassResult<>(
                                        SingleByteResult.class),
                                new SwitchToStaCallback(this));
                    } else {
                        if (currentStep.retryCount > 0) {
                            currentStep.retryCount--;
                            resendStep(currentStep);
                            Logger.info("Switch to sta failed as socket disconnected,retry it!");
                        } else {
                            Logger.error("Switch to sta failed as socket disconnected!");
                            MSmartErrorMessage error = createError(MSmartErrorCode.CODE_SWITCH_STA_FAILED, MSmartErrorCode.CODE_SWITCH_STA_DEVICE_DISCONNECT,
                                    "Device disconnected");
                            finishStep(error, false, null);
                        }
                    }
                    break;
                }

                case RECONNECT_ROUTER: {
                    // Closes the device socket before rejoining the router. Here forceConnect is
                    // true, the task runs on the cached thread executor, and
                    // ApReconnectRouterCallback receives the outcome.
                    connection.disconnect();
                    Bundle bundle = new Bundle();
                    // Logs only the current scan result count.
                    Logger.info(ComponentInitializer.getInstance().getWifiController().getScanResults().size() + "----22------");

                    bundle.putString("password", configParams.routerPassword);
                    int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configParams.routerSecurityParams);
                    WifiConnectTask task = new WifiConnectTask(
                            context,
                            configParams.routerSsid,
                            securityType,
                            bundle);
                    task.forceConnect = true;
                    task.callback = new ApReconnectRouterCallback(this);
                    ThreadPools.getCachedThreadExecutor().execute(task);
                    break;
                }

                case FIND_DEVICE_IN_ROUTER: {
                    FindDeviceInWanTask task = new FindDeviceInWanTask(
                            deviceInfo.deviceSn,
                            deviceInfo.deviceSsid,
                            configParams.randomCodeStr,
                            60000);
                    task.dataCallback = new ApRouterFindCallback(this);
                    // The Wi-Fi controller is prepared on this thread before the lookup task is
                    // handed to the executor, so the task never starts before prepare returns.
                    ComponentInitializer.getInstance().getWifiController().prepare();
                    ThreadPools.getCachedThreadExecutor().execute(task);
                    break;
                }
                case ACTIVE_DEVICE: {
                    ThreadPools.getExecutor().execute(new ApBindDeviceRunnable(this));
                    break;
                }

                default:
                    break;
            }
            return true;
        }

        /**
         * Works like ConnectStepHandler.resendStep, except that a null connection is first
         * replaced by a new DeviceChannel for the device's SN and id, so a channel cleared earlier
         * is recreated before reconnecting.
         */
        final void resendStep(StepInfo step) {
            if (null != connection && connection.isConnected()) {
                messageHandler.sendMessage(step.toMessage());
            } else {
                ApConnectListener listener = new ApConnectListener(this, step);
                if (null == connection) {
                    connection = new DeviceChannel(deviceInfo.deviceSn, deviceInfo.deviceId);
                }
                connection.addConnectionListener(listener);
                connection.connect(deviceEndpoint.deviceIP, deviceEndpoint.devicePort);
            }
        }
    }

    /**
     * Entry point for all messageHandler messages: what 1 runs a step, what 2 fires a step timeout task,
     * and what 3 restores the slow scanner broadcast.
     */
    final class MainHandler implements Handler.Callback {

        final ApConfigManager owner = ApConfigManager.this;

        /**
         * Handles what=1 messages for steps not listed in handleMessage. When it is null, such a
         * step throws IllegalStateException on the handler thread.
         */
        Handler.Callback fallbackCallback;

        public MainHandler() {

        }

        @Override
        public boolean handleMessage(Message message) {
            // what=1 and what=2 are acted on only while a run is active, so step messages that
            // arrive after a finish or reset are dropped. what=3 is acted on only outside a run,
            // so a late broadcast restore cannot slow the scanner during a run.
            if (ConfigStateCode.STEP_FIND_IN_ROUTER == state) {
                switch (message.what) {
                    case 1: {
                        // currentStep is taken from the message object, which is the same StepInfo
                        // instance the sender queued, so retries and step changes become current
                        // only when their message is handled here.
                        currentStep = (StepInfo) message.obj;
                        Logger.info("Device Ap configure step update: " + currentStep.toString());
                        // Step listeners are told only when a caller callback is set, and
                        // StepChangedTask rechecks the run state when it executes.
                        if (null != dataCallback) {
                            session.onStepBegin(currentStep.stepName);
                            Bundle bundle = new Bundle();
                            bundle.putInt("currentStep", currentStep.step);
                            bundle.putInt("totalStep", totalStep);
                            bundle.putInt("stepName", currentStep.stepName.ordinal());
                            handler.post(new StepChangedTask(ApConfigManager.this, dataCallback, totalStep,
                                    currentStep.step, bundle));
                        }
                        switch (currentStep.stepName) {
                            case ENABLE_WIFI: {
                                EnableWifiTask wifiTask = new EnableWifiTask(context);
                                wifiTask.callback = new EnableWifiCallback(this);
                                ThreadPools.getExecutor().execute(wifiTask);
                                break;
                            }
                            case CONNECT_ROUTER: {
                                Bundle bundle = new Bundle();
                                bundle.putString("password", configParams.routerPassword);
                                int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configParams.routerSecurityParams);
                                // Joins the router with force connect, using its password and the
                                // security type parsed from routerSecurityParams.
                                WifiConnectTask task = new WifiConnectTask(context,
                                        configParams.routerSsid, securityType, bundle);
                                task.forceConnect = true;
                                task.callback = new ConnectRouterCallback(this);
                                ThreadPools.getExecutor().execute(task);
                                break;
                            }
                            case CONNECT_DEVICE_AP: {
                                Bundle bundle = new Bundle();
                                bundle.putString("password", configParams.devicePassword);
                                int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configParams.deviceSecurityParams);
                                // A security type of 0 or TYPE_D is not used for the device AP;
                                // the join falls back to TYPE_B, still with the device password.
                                if (0 == securityType || WifiSecurity.Type.TYPE_D == securityType) {
                                    Logger.warn("Device security type unsupported: "
                                            + configParams.deviceSecurityParams);
                                    securityType = WifiSecurity.Type.TYPE_B;
                                }
                                WifiConnectTask task = new WifiConnectTask(context,
                                        configParams.deviceSsid, securityType, bundle);
                                task.forceConnect = false;
                                task.callback = new ConnectApCallback(this);
                                ThreadPools.getExecutor().execute(task);
                                break;
                            }
                            case FIND_DEVICE_IN_AP: {
                                DeviceFinder scanner = new DeviceFinder(new DeviceSsidMatcher(this), 10000);
                                scanner.callback = new DeviceApInfoCallback(this);
                                // The scanner is registered on the handler thread before the
                                // finder is handed to the executor. DeviceSsidMatcher picks the
                                // access point, and DeviceApInfoCallback receives what is found.
                                DeviceScanner.getInstance().register();
                                ThreadPools.getExecutor().execute(scanner);
                                break;
                            }
                            default: {
                                // Every other step is delegated, and the return value of
                                // fallbackCallback becomes this handler's result.
                                if (null != fallbackCallback) {
                                    return fallbackCallback.handleMessage(message);
                                }
                                throw new IllegalStateException();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // checkPrerequisites sends what=2 on resume. StepTimeoutTask then runs on
                        // the executor, off the handler thread.
                        ThreadPools.getExecutor().execute(new StepTimeoutTask(this));
                        break;
                    }
                    default:
                        break;
                }
            } else if (3 == message.what) {
                DeviceScanner.getInstance().setBroadcastInterval(20000);
            }
            return true;
        }
    }

    /**
     * Sends TransportPackets over a DeviceChannel and reports replies through the callbacks passed
     * to executeAsync, using the shared ThreadPools executor.
     */
    private final TransportHelper requestSender = new TransportHelper(
            ThreadPools.getExecutor()
    );

    /**
     * Step count shown to the caller; runStep sets it to 11.
     */
    volatile int totalStep;

    /**
     * Step being run. It is written on the handler thread from what=1 messages and set to null by
     * reset, completeConfig and a non-pausing finishStep. Tasks on executor threads read it, and
     * volatile makes the latest write visible to them.
     */
    volatile StepInfo currentStep;

    DeviceApConfigParams configParams;

    DeviceScanResult deviceEndpoint;

    /**
     * Only the value 2 changes behavior in this file: with it, ConnectStepHandler skips
     * SET_SECRET_KEY.
     */
    int deviceMode;

    Device deviceInfo;

    /**
     * Handler on the ApConfigThread looper with MainHandler as its callback. Every step, resume
     * and broadcast-restore message passes through it, so steps are handled one at a time.
     */
    Handler messageHandler;

    /**
     * One step of a run: the number shown to the caller, its remaining reconnect retries, and
     * which step it is. The same instance travels as the message obj and becomes currentStep, so
     * changes to retryCount carry over.
     */
    final class StepInfo {

        final int step;

        /**
         * The step handlers and retryStep decrement it in place. At 0, the next disconnected pass
         * fails the step.
         */
        int retryCount;

        final MSmartDeviceConfigStep stepName;

        public StepInfo(int step, int retry, MSmartDeviceConfigStep stepName) {
            this.step = step;
            this.retryCount = retry;
            this.stepName = stepName;
        }

        /**
         * arg1 and arg2 copy step and retryCount at send time, but obj is this instance, so
         * MainHandler reads the live values.
         */
        public Message toMessage() {
            Message message = new Message();
            message.what = 1;
            message.arg1 = step;
            message.arg2 = retryCount;
            message.obj = this;
            return message;
        }

        /**
         * Equality uses the step number and step name but not retryCount, so checkPrerequisites
         * still matches pendingCheck's step to currentStep after retries were spent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StepInfo stepInfo = (StepInfo) o;
            return step == stepInfo.step && stepName == stepInfo.stepName;
        }

        @Override
        public String toString() {
            // The format string is lowercased before formatting, so the labels come out lowercase
            // while the step name keeps its case. For example, step 3 at WRITE_DEVICE_ID with 2
            // retries prints {step: 3, retry: 2,  stepname: WRITE_DEVICE_ID}.
            return String.format("{Step: %d, retry: %d,  stepName: %s}".toLowerCase(), step, retryCount, stepName.name());
        }
    }

    /**
     * 复位当前配网引擎的状态和参数,结束当前该次配网
     */
    @Override
    protected final void reset() {
        Logger.info("Stop configuration!");
        // Puts the scanner back to the 20000 broadcast interval that runStep lowered to 2000.
        DeviceScanner.getInstance().setBroadcastInterval(20000);
        state = ConfigStateCode.STEP_FIND_IN_AP;
        // Only queued step messages are removed. Pending what=2 and what=3 stay queued, and
        // MainHandler ignores what=2 once the state is idle.
        messageHandler.removeMessages(1);

        if (null != connection) {
            connection.disconnect();
            connection = null;
        }
        session.stop();
        currentStep = null;
        context = null;
        // With dataCallback cleared, a ConfigCompleteTask still pending will not notify the
        // caller; ConfigErrorTask does not check this field.
        dataCallback = null;
    }

    /**
     * 实际触发执行本次配网流程
     */
    @Override
    protected final boolean runStep(ConfigData configData, MSmartStepDataCallback<Bundle> callback) {
        // A run that is active or paused blocks a new start; only an idle manager accepts one.
        if (ConfigStateCode.STEP_CONNECT_ROUTER == state
                || ConfigStateCode.STEP_FIND_IN_ROUTER == state) {
            Logger.error("Device ap config is running,can not start again!");
            return false;
        }

        Logger.info("Start ap configuration: " + configData.toString());
        // configData must be a DeviceApConfigParams, or this cast throws ClassCastException.
        configParams = (DeviceApConfigParams) configData;
        dataCallback = callback;
        // Holding the application context instead of the caller's avoids keeping an Activity alive
        // for the whole run.
        context = configParams.getContext().getApplicationContext();
        deviceInfo = new Device();
        deviceInfo.deviceSsid = configParams.deviceSsid;
        totalStep = 11;

        // An empty device security string defaults to WPA/WPA2 PSK, which getSecurityType later
        // parses for the CONNECT_DEVICE_AP step.
        if (TextUtils.isEmpty(configParams.deviceSecurityParams)) {
            configParams.deviceSecurityParams = "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]";
        }

        // Removes a restore message that completeConfig of an earlier run may have queued, and the
        // scanner broadcasts every 2000 during this run.
        messageHandler.removeMessages(3);
        DeviceScanner.getInstance().start();
        DeviceScanner.getInstance().setBroadcastInterval(2000);
        //初始化状态
        state = ConfigStateCode.STEP_FIND_IN_ROUTER;

        // state was set to running before this line because MainHandler ignores what=1 in any
        // other state. Step 1 is ENABLE_WIFI with no retries.
        currentStep = new StepInfo(1, 0, MSmartDeviceConfigStep.ENABLE_WIFI);
        messageHandler.sendMessage(currentStep.toMessage());

        session.start();

        return true;
    }

    /**
     * Ends or pauses the run at currentStep and reports error. It submits an error event carrying
     * the config params and the step to BackgroundTaskManager, then attaches to error a bundle
     * with the step, the totals, manualOperation and both SSIDs. currentStep and configParams are
     * dereferenced, so it must be called while a step is current.
     */
    final void finishStep(MSmartErrorMessage error, boolean isActiveStop, ConfigCheck check) {
        session.onStepEnd(currentStep.stepName);
        String deviceType = null != deviceInfo ? deviceInfo.deviceType : "";
        ErrorInfo event = ErrorEventFactory.createErrorEvent(mode, deviceType, error);
        event.put("familyID", configParams.familyId);
        event.put("deviceSSID", configParams.deviceSsid);
        event.put("routerSSID", configParams.routerSsid);
        event.put("routerSecurityParams", configParams.routerSecurityParams);
        event.put("randomCodeStr", configParams.randomCodeStr);
        event.put("routerBSSID", configParams.routerBssid);
        event.put("cfgStep", "" + currentStep.step);
        event.put("totalStep", "" + totalStep);
        event.put("stepName", currentStep.stepName.name());
        event.put("userOpt", Boolean.toString(isActiveStop));
        if (null != session.info) {
            event.setDetail(session.info.toString());
        }
        BackgroundTaskManager.getInstance().submit(event);
        Bundle bundle = new Bundle();
        bundle.putInt("currentStep", currentStep.step);
        bundle.putInt("totalStep", totalStep);
        bundle.putInt("stepName", currentStep.stepName.ordinal());
        bundle.putBoolean("manualOperation", isActiveStop);
        bundle.putString("deviceSSID", configParams.deviceSsid);
        bundle.putString("routerSSID", configParams.routerSsid);
        error.setExtras(bundle);

        // A pause needs both isActiveStop and a check: the run then keeps currentStep and
        // connection and waits in STEP_CONNECT_ROUTER for checkPrerequisites. isActiveStop without
        // a check ends the run the same way a failure does.
        if (isActiveStop && null != check) {
            state = ConfigStateCode.STEP_CONNECT_ROUTER;
            pendingCheck = check;
        } else {
            state = ConfigStateCode.STEP_FIND_IN_AP;
            currentStep = null;
            context = null;
            pendingCheck = null;
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
        }
        // The scanner returns to the 20000 interval in both branches, including a pause.
        DeviceScanner.getInstance().setBroadcastInterval(20000);
        // Unlike reset, this method keeps dataCallback, so a resumed run still reports to the same
        // caller.
        if (null != dataCallback) {
            handler.post(new ConfigErrorTask(this, dataCallback, error));
        }
    }

    /**
     * Pauses the run at the current step: the user is asked to act, and resume re-runs check.
     */
    final void finishStep(MSmartErrorMessage error, ConfigCheck check) {
        finishStep(error, true, check);
    }

    /**
     * Ends the run with an error.
     */
    final void failStep(MSmartErrorMessage error) {
        finishStep(error, false, null);
    }

    /**
     * Static form of failStep, for code that holds a manager reference.
     */
    static void failStep(ApConfigManager manager, MSmartErrorMessage error) {
        manager.failStep(error);
    }

    /**
     * Called once the device is found on the AP and its steps are queued. Each device step is
     * already bounded by the transport's 10 s reply timeout and its retries, so no extra timer is
     * armed (a what=2 message would run the resume check, which is only set while paused).
     */
    final void scheduleStepTimeout() {
        Logger.debug("Device steps are bounded by the transport timeout: " + currentStep);
    }

    /**
     * 重试指定步骤,重试次数用尽时返回false
     */
    boolean retryStep(StepInfo step) {
        // Pre-decrement: retryCount 1 becomes 0 and the step is queued again. 0 becomes -1 and
        // false is returned without queuing, which leaves the count at -1.
        if (--step.retryCount < 0) {
            return false;
        }
        messageHandler.sendMessage(step.toMessage());
        return true;
    }

    /**
     * 配网成功,结束本次配网并回调设备信息
     */
    void completeConfig() {
        // The run is ended before the caller is notified: state goes idle, the success event
        // carries the result of session.stop(), and the device channel is closed.
        state = ConfigStateCode.STEP_FIND_IN_AP;
        String deviceType = null != deviceInfo ? deviceInfo.deviceType : "";
        SuccessInfo event = ErrorEventFactory.createSuccessEvent(mode, deviceType, session.stop());
        BackgroundTaskManager.getInstance().submit(event);
        currentStep = null;
        context = null;
        if (null != connection) {
            connection.disconnect();
            connection = null;
        }
        if (null != dataCallback) {
            Bundle bundle = new Bundle();
            if (null != deviceInfo) {
                Logger.info("Config device complete: " + deviceInfo.toString());
                bundle.putString("deviceName", deviceInfo.deviceName);
                bundle.putString("deviceID", deviceInfo.deviceId);
                bundle.putString("deviceType", deviceInfo.deviceType);
                bundle.putString("deviceSubType", deviceInfo.deviceSubtype);
                bundle.putString("deviceSSID", deviceInfo.deviceSsid);
                bundle.putBoolean("isAdded", true);
                bundle.putBoolean("isActivated", true);
                // isOnline is true if the device is online on either WAN or LAN.
                bundle.putBoolean("isOnline", deviceInfo.wanOnline || deviceInfo.lanOnline);
                bundle.putString("deviceSN", deviceInfo.deviceSn);
            }
            // ConfigCompleteTask drops the result if reset clears dataCallback before the task
            // runs.
            handler.post(new ConfigCompleteTask(this, dataCallback, bundle));
        }
        // The delayed what=3 sets the broadcast interval to 20000 three seconds later, but only if
        // no run is active by then; a new runStep removes it.
        messageHandler.sendEmptyMessageDelayed(3, 3000L);
        DeviceScanner.getInstance().start();
    }

    /**
     * 重新开始配网，从上次重试的步骤重新开始
     *
     */
    @Override
    protected final boolean checkPrerequisites() {
        // Resume is allowed only while the run is paused and still has a current step.
        if (ConfigStateCode.STEP_CONNECT_ROUTER != state || null == currentStep) {
            Logger.error("Device ap config is not waiting,can not resume it!");
            return false;
        }

        Logger.info("Resume ap configuration!");
        // state is set to running before what=2 is sent because MainHandler acts on what=2 only
        // while running. pendingCheck must target the same step number and name as currentStep, or
        // this throws.
        state = ConfigStateCode.STEP_FIND_IN_ROUTER;

        if (null != pendingCheck && currentStep.equals(pendingCheck.getStep())) {
            messageHandler.sendEmptyMessage(2);
        } else {
            throw new IllegalStateException("Resume configure,but check is null!");
        }

        // The scanner goes back to the 2000 interval used during a run.
        DeviceScanner.getInstance().setBroadcastInterval(2000);
        return true;
    }

    /**
     * Each manager starts its own ApConfigThread. start must come before getLooper, which waits
     * until the thread's looper exists.
     */
    public ApConfigManager() {
        mode = DeviceConfigManager.ConfigMode.MODE_WIFI;
        HandlerThread thread = new HandlerThread("ApConfigThread");
        thread.start();
        messageHandler = new Handler(thread.getLooper(), new MainHandler());
    }
}
