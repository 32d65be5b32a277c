package com.branoro.iot.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

/**
 * Drives ML/MSC ("smart config") provisioning: the phone stays on the home router, multicasts the
 * router credentials through MulticastSender while it looks for the device on the LAN
 * (DeviceScanMatcher) and in the cloud (EngineDeviceFilter), then binds it (ConfigBindTask).
 * Steps run as ConfigEvent messages on the engine's own HandlerThread; progress is reported as
 * 1 connect router, 2 send and find, 3 activate (of 3).
 */
public final class ConfigEngine extends DeviceConfigProcessor {

    /** How long the device is looked for on the LAN and in the cloud, in milliseconds. */
    static final int FIND_TIMEOUT = 60000;

    DeviceMLConfigParams configData;

    Device deviceInfo;

    Context context;

    /**
     * The last step begun, null between runs; notifyError reads it to report the failed step.
     */
    volatile ConfigEvent currentEvent;

    final Handler engineHandler;

    final MulticastSender sender = new MulticastSender();

    /**
     * The finder of the current findDevice. Its callbacks compare themselves against this field to
     * ignore stale finders; stopSearch sets it to null.
     */
    volatile DeviceFinder lanFinder;

    volatile FindDeviceInWanTask wanFinder;

    /** Finders (LAN, cloud) still searching; the step fails when both have given up. */
    int pendingFinders;

    /**
     * One step of the engine; sent as what 1 with itself in obj.
     */
    final class ConfigEvent {

        final int stepIndex;

        final MSmartDeviceConfigStep step;

        ConfigEvent(int stepIndex, MSmartDeviceConfigStep step) {
            this.stepIndex = stepIndex;
            this.step = step;
        }

        Message toMessage() {
            Message message = new Message();
            // All steps share what 1, so reset drops every queued step with one removeMessages(1).
            message.what = 1;
            message.arg1 = stepIndex;
            message.obj = this;
            return message;
        }

        @Override
        public String toString() {
            return "{step: " + stepIndex + ", stepName: " + step.name() + "}";
        }
    }

    public ConfigEngine() {
        // Passed as the mode of the success and error events.
        mode = 2;
        // Every step starts on this thread; the thread is kept for the softly cached engine.
        HandlerThread thread = new HandlerThread("ConfigEngineThread");
        thread.start();
        engineHandler = new Handler(thread.getLooper(), new MessageHandlerCallback(this));
    }

    @Override
    protected final boolean runStep(ConfigData paramData, MSmartStepDataCallback<Bundle> callback) {
        // One run at a time: while the state is STEP_FIND_IN_ROUTER a second start is refused.
        if (ConfigStateCode.STEP_FIND_IN_ROUTER == state) {
            Logger.error("Device msc config is running,can not start again!");
            return false;
        }
        Logger.info("Start msc configuration: " + paramData.toString());
        // Any other ConfigData subclass throws ClassCastException here.
        configData = (DeviceMLConfigParams) paramData;
        dataCallback = callback;
        context = configData.getContext().getApplicationContext();
        deviceInfo = new Device();
        deviceInfo.deviceSsid = configData.deviceSSID;

        DeviceScanner.getInstance().start();
        // The broadcast interval is 2000 ms during a run; reset, completeConfig and notifyError
        // set it back to 20000.
        DeviceScanner.getInstance().setBroadcastInterval(2000);
        // Set before the first step is sent, because every step handler returns early unless the
        // state is STEP_FIND_IN_ROUTER.
        state = ConfigStateCode.STEP_FIND_IN_ROUTER;
        session.start();
        sendStep(1, MSmartDeviceConfigStep.CONNECT_ROUTER);
        return true;
    }

    /**
     * The engine never pauses for the user, so there is nothing to resume.
     */
    @Override
    protected final boolean checkPrerequisites() {
        Logger.error("Device msc config is not waiting,can not resume it!");
        return false;
    }

    @Override
    protected final void reset() {
        Logger.info("Stop msc configuration!");
        // Any state but STEP_FIND_IN_ROUTER makes every late step and finder callback return
        // early.
        state = ConfigStateCode.STEP_FIND_IN_AP;
        // Drops steps still queued, so none runs after the stop.
        engineHandler.removeMessages(1);
        stopSearch();
        DeviceScanner.getInstance().setBroadcastInterval(20000);
        session.stop();
        currentEvent = null;
        context = null;
        dataCallback = null;
    }

    final void sendStep(int stepIndex, MSmartDeviceConfigStep step) {
        engineHandler.sendMessage(new ConfigEvent(stepIndex, step).toMessage());
    }

    /**
     * Runs before every step message: records the step and reports it.
     */
    final void onStepBegin(ConfigEvent event) {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        Logger.info("Device msc configure step update: " + event.toString());
        currentEvent = event;
        session.onStepBegin(event.step);
        Bundle bundle = new Bundle();
        bundle.putInt("currentStep", event.stepIndex);
        bundle.putInt("totalStep", 3);
        // The ordinal of MSmartDeviceConfigStep goes to the caller, so reordering that enum
        // changes what callers receive.
        bundle.putInt("stepName", event.step.ordinal());
        handler.post(new ConfigStepNotifier(this, event, bundle));
    }

    /**
     * Step CONNECT_ROUTER: makes sure the phone is on the home router (joins it when it is not).
     */
    final void connectRouter() {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("password", configData.routerPassword);
        int securityType = ComponentInitializer.getInstance().getWifiController().getSecurityType(configData.routerSecurityParams);
        WifiConnectTask task = new WifiConnectTask(context, configData.routerSSID, securityType, extras);
        task.forceConnect = false;
        task.callback = new MSmartCallback() {
            @Override
            public void onComplete() {
                // The join may finish after a stop or an error; the state check ignores it then.
                if (ConfigStateCode.STEP_FIND_IN_ROUTER == state) {
                    Logger.info("Connect router success");
                    session.onStepEnd(MSmartDeviceConfigStep.CONNECT_ROUTER);
                    sendStep(2, MSmartDeviceConfigStep.SEND_MSC_BROADCAST);
                }
            }

            @Override
            public void onError(MSmartErrorMessage message) {
                // Same sub-codes under 12800 as the AP flow: -4 password, -1 timeout, -3 Wi-Fi off.
                if (-4 == message.getErrorCode()) {
                    notifyError(createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_PWD_WRONG, "Router password wrong!"));
                } else if (-1 == message.getErrorCode()) {
                    notifyError(createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_TIMEOUT, "Connect router timeout!"));
                } else if (-3 == message.getErrorCode()) {
                    notifyError(createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, MSmartErrorCode.CODE_CONNECT_ROUTER_WIFI_NOT_ENABLE, "Wifi not enable!"));
                } else {
                    notifyError(createError(MSmartErrorCode.CODE_CONNECT_ROUTER_FAILED, "Connect router failed!"));
                }
            }
        };
        ThreadPools.getExecutor().execute(task);
    }

    /**
     * Step SEND_MSC_BROADCAST: starts the multicast stream, which keeps running while the device
     * is looked for. A run without a random code (router not in the scan results) derives it here
     * from the BSSID of the router the phone is on.
     */
    final void sendMulticast() {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        // This step follows CONNECT_ROUTER, so the connection info gives the BSSID of the home
        // router.
        if (null == configData.randomCodeArray) {
            configData.routerBSSID = ComponentInitializer.getInstance().getWifiController().getConnectionInfo().getBSSID();
            configData.setRandomCodeArray(RandomCodeGenerator.generateRandomCode(configData.routerBSSID, configData.routerPassword));
        }
        // The SSID is sent without quotes and the password as given.
        sender.start(configData.routerPassword, StringUtils.stripQuotes(configData.routerSSID), configData.randomCodeArray,
                new MSmartDataCallback<Void>() {
                    @Override
                    public void onComplete(Void data) {
                        if (ConfigStateCode.STEP_FIND_IN_ROUTER == state) {
                            // Finding runs while the stream is sent, so it is the same reported step.
                            sendStep(2, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
                        }
                    }

                    @Override
                    public void onError(MSmartErrorMessage message) {
                        notifyError(createError(MSmartErrorCode.CODE_MULTICAST_CONFIGURE_FAILED, message.getErrorMessage()));
                    }
                });
    }

    /**
     * Step FIND_DEVICE_IN_ROUTER: looks for the device on the LAN and in the cloud at the same
     * time; the first find wins.
     */
    final void findDevice() {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        // Set before either finder starts, so each failure counts against two.
        pendingFinders = 2;
        final DeviceFinder lan = new DeviceFinder(new DeviceScanMatcher(this), FIND_TIMEOUT);
        final FindDeviceInWanTask wan = new FindDeviceInWanTask(null, null, configData.randomCodeStr, FIND_TIMEOUT);
        // Results of finders from an earlier step or run (e.g. a late timeout) are ignored.
        lan.callback = new MSmartDataCallback<DeviceScanResult>() {
            @Override
            public void onComplete(DeviceScanResult result) {
                if (lan != lanFinder) {
                    return;
                }
                Device device = new Device();
                device.deviceSn = result.deviceSN;
                device.deviceId = result.deviceID;
                device.deviceSsid = result.deviceSSID;
                // The type byte becomes text like "0xAC" through toHex; the subtype is the decimal
                // short.
                device.setDeviceType(ByteUtils.toHex(result.deviceType));
                device.deviceSubtype = Short.toString(result.deviceSubType);
                device.protocolVersion = result.protocolVersion;
                device.lanOnline = true;
                onDeviceFound(device);
            }

            @Override
            public void onError(MSmartErrorMessage message) {
                if (lan == lanFinder) {
                    onFinderFailed();
                }
            }
        };
        wan.deviceFilter = new EngineDeviceFilter(this);
        wan.dataCallback = new MSmartDataCallback<Device>() {
            @Override
            public void onComplete(Device device) {
                if (wan == wanFinder) {
                    onDeviceFound(device);
                }
            }

            @Override
            public void onError(MSmartErrorMessage message) {
                if (wan == wanFinder) {
                    onFinderFailed();
                }
            }
        };
        // Published before execute, so even an immediate callback from these finders passes the
        // identity checks.
        lanFinder = lan;
        wanFinder = wan;
        ThreadPools.getExecutor().execute(lan);
        ThreadPools.getCachedThreadExecutor().execute(wan);
    }

    /**
     * Runs on the main thread with the first device a finder reports.
     */
    final void onDeviceFound(Device device) {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        Logger.info("Find device in router or wan success: " + device.toString());
        // Stopping the finders nulls lanFinder and wanFinder, so a find from the other finder
        // fails its identity check and is not reported twice.
        stopSearch();
        // The finder's placeholder values (id "0", type "0x00", subtype "0", empty) never
        // overwrite what is already known.
        if (!TextUtils.isEmpty(device.deviceId) && !device.deviceId.equals("0")) {
            deviceInfo.deviceId = device.deviceId;
        }
        deviceInfo.deviceSn = device.deviceSn;
        deviceInfo.lanOnline = device.lanOnline;
        if (!TextUtils.isEmpty(device.deviceType) && !device.deviceType.equalsIgnoreCase("0x00")) {
            deviceInfo.setDeviceType(device.deviceType);
        }
        if (!TextUtils.isEmpty(device.deviceSubtype) && !device.deviceSubtype.equals("0")) {
            deviceInfo.deviceSubtype = device.deviceSubtype;
        }
        deviceInfo.protocolVersion = device.protocolVersion;
        // A placeholder SSID ("" or "..._xxxx") is replaced by the one the device reported.
        if ((TextUtils.isEmpty(deviceInfo.deviceSsid) || deviceInfo.deviceSsid.toLowerCase().endsWith("xxxx"))
                && !TextUtils.isEmpty(device.deviceSsid)) {
            deviceInfo.deviceSsid = device.deviceSsid;
        }
        // Runs after the SSID update, so a reported SSID can supply the type.
        if ((TextUtils.isEmpty(deviceInfo.deviceType) || deviceInfo.deviceType.equalsIgnoreCase("0x00"))
                && !TextUtils.isEmpty(deviceInfo.deviceSsid)) {
            deviceInfo.setDeviceType(StringUtils.parseSsidSuffix(deviceInfo.deviceSsid));
        }
        if (TextUtils.isEmpty(configData.deviceName)) {
            DeviceTypeName typeName = DeviceTypeTable.findByType(deviceInfo.deviceType);
            deviceInfo.deviceName = StringUtils.buildPrefixedId(typeName != null ? typeName.deviceTypeName : "",
                    deviceInfo.deviceSn, deviceInfo.deviceSsid);
        } else {
            deviceInfo.deviceName = configData.deviceName;
        }
        deviceInfo.description = "";
        DeviceManager.putDeviceInfo(configData.routerSSID, configData.routerPassword);
        session.onStepEnd(MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
        sendStep(3, MSmartDeviceConfigStep.ACTIVE_DEVICE);
    }

    /**
     * Runs on the main thread when a finder times out; the step fails once both have.
     */
    final void onFinderFailed() {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        // Decrement first: the first failure leaves 1 and the search goes on; the second fails the
        // step.
        if (--pendingFinders <= 0) {
            notifyError(createError(MSmartErrorCode.CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT, "Find device in router timeout!"));
        }
    }

    /**
     * Step ACTIVE_DEVICE: binds the device to the account in the background.
     */
    final void bindDevice() {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        ThreadPools.getExecutor().execute(new ConfigBindTask(this));
    }

    /**
     * Ends the run with the bound device.
     */
    final void completeConfig() {
        // The state is left first, so late finder and step callbacks are ignored.
        state = ConfigStateCode.STEP_FIND_IN_AP;
        stopSearch();
        String deviceType = null != deviceInfo ? deviceInfo.deviceType : "";
        // The session ends here, and what session.stop() returns goes into the success event.
        SuccessInfo event = ErrorEventFactory.createSuccessEvent(mode, deviceType, session.stop());
        BackgroundTaskManager.getInstance().submit(event);
        currentEvent = null;
        context = null;
        DeviceScanner.getInstance().setBroadcastInterval(20000);
        Logger.info("Config device complete: " + deviceInfo.toString());
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceInfo.deviceName);
        bundle.putString("deviceID", deviceInfo.deviceId);
        bundle.putString("deviceType", deviceInfo.deviceType);
        bundle.putString("deviceSubType", deviceInfo.deviceSubtype);
        bundle.putString("deviceSSID", deviceInfo.deviceSsid);
        bundle.putBoolean("isAdded", true);
        bundle.putBoolean("isActivated", true);
        // Online when either the cloud or the LAN has seen the device.
        bundle.putBoolean("isOnline", deviceInfo.wanOnline || deviceInfo.lanOnline);
        bundle.putString("deviceSN", deviceInfo.deviceSn);
        handler.post(new ConfigCompleteNotifier(this, bundle));
    }

    /**
     * Ends the run with an error; ignored when the run is no longer active.
     */
    final void notifyError(MSmartErrorMessage error) {
        if (ConfigStateCode.STEP_FIND_IN_ROUTER != state) {
            return;
        }
        // Set before anything else, so a second notifyError returns at the check above and the
        // error is reported once.
        state = ConfigStateCode.STEP_FIND_IN_AP;
        stopSearch();
        // Read once: the field is volatile and cleared below.
        ConfigEvent event = currentEvent;
        if (null != event) {
            session.onStepEnd(event.step);
        }
        ErrorInfo info = ErrorEventFactory.createErrorEvent(mode, deviceInfo.deviceType, error);
        info.put("deviceSSID", configData.deviceSSID);
        info.put("routerSSID", configData.routerSSID);
        info.put("routerSecurityParams", configData.routerSecurityParams);
        info.put("randomCodeStr", configData.randomCodeStr);
        info.put("routerBSSID", configData.routerBSSID);
        // "0" means the error came before any step began.
        info.put("cfgStep", null != event ? "" + event.stepIndex : "0");
        info.put("totalStep", "3");
        if (null != session.info) {
            info.setConfigInfo(session.info.toString());
        }
        BackgroundTaskManager.getInstance().submit(info);
        session.stop();
        Bundle bundle = new Bundle();
        bundle.putInt("currentStep", null != event ? event.stepIndex : 0);
        bundle.putInt("totalStep", 3);
        if (null != event) {
            bundle.putInt("stepName", event.step.ordinal());
        }
        bundle.putBoolean("manualOperation", false);
        bundle.putString("deviceSSID", configData.deviceSSID);
        bundle.putString("routerSSID", configData.routerSSID);
        error.setExtras(bundle);
        currentEvent = null;
        context = null;
        DeviceScanner.getInstance().setBroadcastInterval(20000);
        handler.post(new ConfigErrorNotifier(this, error));
    }

    /**
     * Stops the multicast stream and both finders.
     */
    private void stopSearch() {
        // Nulling the finder fields makes their later callbacks fail the identity checks in
        // findDevice.
        sender.stop();
        if (null != lanFinder) {
            lanFinder.cancel();
            lanFinder = null;
        }
        if (null != wanFinder) {
            wanFinder.cancel();
            wanFinder = null;
        }
    }
}
