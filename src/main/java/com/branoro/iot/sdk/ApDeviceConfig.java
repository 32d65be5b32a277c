/*
 * Runs AP-mode device configuration as a five-step machine on the main looper. runStep sets up
 * step 1 and posts it as a what=1 message, which ConfigStepHandler executes. Asynchronous
 * callbacks then post the next ConfigStep, call retryStep or call notifyFailure, and
 * notifyComplete is the success exit. The shared state code gates all of it: STEP_FIND_IN_ROUTER
 * means running, and reset, notifyFailure and notifyComplete set STEP_FIND_IN_AP so that late
 * callbacks do nothing. deviceInfo, foundDevice and connection are filled step by step and read by
 * the steps after them.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.branoro.iot.sdk.openapi.common.MSmartDeviceConfigStep;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

public final class ApDeviceConfig extends DeviceConfigProcessor {

    // 设备配置参数
    WifiConfigParams configData;
    /**
     * Set by handleMessage from each delivered message and cleared by reset; the notify methods
     * read it, so they assume a run is in progress.
     */
    volatile ConfigStep currentStep;
    /**
     * Sent to the callback as totalStep; 5 covers FIND_DEVICE_IN_ROUTER through ACTIVE_DEVICE.
     */
    volatile int totalSteps;

    // 设备信息
    Device deviceInfo;
    DeviceScanResult foundDevice;

    // 通道管理
    DeviceChannel connection;

    // 数据分发
    final TransportHelper dispatcher;
    /**
     * Bound to the main looper, so step actions start on the main thread whichever thread the
     * triggering callback ran on.
     */
    Handler stepMessageHandler;

    /**
     * One scheduled step: its 1-based position, its kind and the retries it has left; retry paths
     * decrement retryCount on this same object and resend it.
     */
    final class ConfigStep {

        final int stepIndex;
        final MSmartDeviceConfigStep step;
        int retryCount;

        public ConfigStep(int stepIndex, int retryCount, MSmartDeviceConfigStep step) {
            this.stepIndex = stepIndex;
            this.retryCount = retryCount;
            this.step = step;
        }

        /**
         * what=1 is the only code handleMessage accepts and reset removes; obj carries the step
         * itself, while arg1 and arg2 only mirror index and retry count.
         */
        public final Message toMessage() {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = stepIndex;
            msg.arg2 = retryCount;
            msg.obj = this;

            return msg;
        }

        /**
         * Steps are equal when index and kind match; retryCount is ignored, so a resent step still
         * equals its earlier self.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || ConfigStep.this.getClass() != obj.getClass()) {
                return false;
            }

            ConfigStep other = (ConfigStep)obj;
            return (stepIndex == other.stepIndex) &&
                    (step == other.step);
        }

        /**
         * Only the template is lowercased, not the arguments; step 3 with 2 retries prints {step:
         * 3, retry: 2,  stepname: WRITE_DEVICE_ID}.
         */
        @Override
        public final String toString() {
            return String.format("{Step: %d, retry: %d,  stepName: %s}".toLowerCase(),
                    stepIndex, retryCount, step.name());
        }
    }

    public ApDeviceConfig() {
        mode = DeviceConfigManager.ConfigMode.MODE_AP;

        // 初始化状态机
        ConfigStepHandler stepHandler = new ConfigStepHandler(this);
        stepMessageHandler = new Handler(Looper.getMainLooper(), stepHandler);
        dispatcher = new TransportHelper(ThreadPools.getExecutor());
    }

    @Override
    protected final boolean runStep(ConfigData configData, MSmartStepDataCallback<Bundle> callback) {
        // Refuses a second start while the run is active (STEP_FIND_IN_ROUTER) or waiting
        // (STEP_CONNECT_ROUTER), and reports false.
        if ((ConfigStateCode.STEP_CONNECT_ROUTER == state)
                || (ConfigStateCode.STEP_FIND_IN_ROUTER == state)) {
            Logger.w("Device ap config is running,can not start again!");
            return false;
        }

        Logger.i("Start ap configuration: " + configData.toString());
        this.configData = (WifiConfigParams)configData;
        this.dataCallback = callback;

        // 构建配网设备信息
        deviceInfo = new Device();
        // The matcher compares scan results against deviceSsid; id and SN stay empty until the
        // scan fills them in.
        deviceInfo.deviceSsid = this.configData.deviceSSID;
        deviceInfo.deviceId = null;
        deviceInfo.deviceSn = null;

        // 更新配网状态并驱动状态机
        totalSteps = 5;
        // The state has to be STEP_FIND_IN_ROUTER before the first message is handled, because
        // handleMessage drops messages in any other state.
        state = ConfigStateCode.STEP_FIND_IN_ROUTER;
        currentStep = new ConfigStep(1, 0, MSmartDeviceConfigStep.FIND_DEVICE_IN_ROUTER);
        stepMessageHandler.sendMessage(currentStep.toMessage());

        // 启动配网会话
        session.start();
        return true;
    }

    @Override
    protected final boolean checkPrerequisites() {
        // This class never sets the waiting state STEP_CONNECT_ROUTER, and
        // DeviceConfigManager.resume calls this only in that state.
        throw new IllegalStateException("Not support method!");
    }

    @Override
    protected final void reset() {
        // Setting STEP_FIND_IN_AP first turns every pending callback into a no-op, since each
        // checks for STEP_FIND_IN_ROUTER; removing what=1 then drops steps that are already
        // queued.
        Logger.i("Stop add lan device");

        // 停止配网状态机
        state = ConfigStateCode.STEP_FIND_IN_AP;

        // 停止配网会话
        session.stop();

        // 停止设备请求
        stepMessageHandler.removeMessages(1);

        // 断开设备连接
        DeviceChannel connection = this.connection;
        if (connection != null) {
            connection.disconnect();
            this.connection = null;
        }

        currentStep = null;
        dataCallback = null;
    }

    // 分发配网进度
    static void notifyStepUpdate(ApDeviceConfig config, ConfigStep step) {
        // handleMessage stores the step in currentStep before calling this, so the bundle built
        // from currentStep describes the same step; stepName is sent as the enum ordinal.
        Logger.i("Add lan device configure step update: " + step.toString());
        config.session.onStepBegin(step.step);

        if (config.dataCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("currentStep", config.currentStep.stepIndex);
            bundle.putInt("totalStep", config.totalSteps);
            bundle.putInt("stepName", config.currentStep.step.ordinal());

            config.handler.post(new BindStepNotifier(config, step, bundle));
        }
    }

    // 重试当前步骤，重试次数用尽时返回false
    static boolean retryStep(ApDeviceConfig config, ConfigStep step) {
        // Decrements before testing: a count of 2 allows two resends (2→1, 1→0), and the third
        // call returns false and leaves -1. A count of 0 returns false at once.
        if (--step.retryCount < 0) {
            return false;
        }
        config.stepMessageHandler.sendMessage(step.toMessage());
        return true;
    }

    static void notifyFailure(ApDeviceConfig config, MSmartErrorMessage error) {
        // The state change comes first so no further callback acts. The error is then recorded,
        // extended with step data, the channel is closed and the error is posted to the caller.
        Logger.i("Add lan device configure failed: " + error);

        // 更新错误状态
        config.state = ConfigStateCode.STEP_FIND_IN_AP;
        config.session.onStepEnd(config.currentStep.step);

        // 记录配网错误事件
        Device device = config.deviceInfo;
        String type = device != null ? device.deviceType : "";
        ErrorEventFactory.getInstance();
        ErrorInfo errorEvent = ErrorEventFactory.createErrorEvent(config.mode, type, error);
        errorEvent.put("familyID", config.configData.familyID);
        errorEvent.put("deviceSSID", config.configData.deviceSSID);
        errorEvent.put("cfgStep", "" + config.currentStep.stepIndex);
        errorEvent.put("totalStep", "" + config.totalSteps);
        errorEvent.put("stepName", config.currentStep.step.name());
        if (config.session.info != null) {
            errorEvent.setConfigInfo(config.session.info.toString());
        }
        BackgroundTaskManager.getInstance().submit(errorEvent);

        // 分发配网错误
        Bundle errBundle = new Bundle();
        errBundle.putInt("currentStep", config.currentStep.stepIndex);
        errBundle.putInt("totalStep", config.totalSteps);
        errBundle.putInt("stepName", config.currentStep.step.ordinal());
        errBundle.putBoolean("manualOperation", false);
        errBundle.putString("deviceSSID", config.configData.deviceSSID);
        // Step index, count, ordinal and SSID in the extras tell the caller where the run stopped.
        error.setExtras(errBundle);

        // 通道资源回收
        DeviceChannel connection = config.connection;
        if (connection != null) {
            connection.disconnect();
            config.connection = null;
        }

        config.handler.post(new BindErrorNotifier(config, error));
    }

    static void notifyComplete(ApDeviceConfig config) {
        // The return value of session.stop() feeds the success event, so the session ends before
        // the result is posted.
        Logger.i("Add lan device configure complete");
        config.state = ConfigStateCode.STEP_FIND_IN_AP;

        // 记录配网成功事件
        Device device = config.deviceInfo;
        String type = device != null ? device.deviceType : "";
        ErrorEventFactory.getInstance();
        SuccessInfo successEvent = ErrorEventFactory.createSuccessEvent(config.mode, type, config.session.stop());
        BackgroundTaskManager.getInstance().submit(successEvent);

        // 通道资源回收
        DeviceChannel connection = config.connection;
        if (connection != null) {
            connection.disconnect();
            config.connection = null;
        }

        // 分发配网结果
        if (config.dataCallback != null) {
            Bundle bundle = new Bundle();
            Device info = config.deviceInfo;
            if (info != null) {
                bundle.putString("deviceName", info.deviceName);
                bundle.putString("deviceID", config.deviceInfo.deviceId);
                bundle.putString("deviceType", config.deviceInfo.deviceType);
                bundle.putString("deviceSubType", config.deviceInfo.deviceSubtype);
                bundle.putString("deviceSSID", config.deviceInfo.deviceSsid);
                bundle.putBoolean("isAdded", true);
                bundle.putBoolean("isActivated", true);
                bundle.putBoolean("isOnline", config.deviceInfo.lanOnline || config.deviceInfo.wanOnline);
                bundle.putString("deviceSN", config.deviceInfo.deviceSn);
            }
            config.handler.post(new BindCompleteNotifier(config, bundle));
        }
    }
}
