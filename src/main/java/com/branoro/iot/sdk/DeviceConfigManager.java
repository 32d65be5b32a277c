/*
 * Process-wide entry point that starts, resumes and stops one device configuration at a time.
 * startConfig picks a processor by mode, reusing a softly cached instance for that mode if it has
 * not been collected, stores it as currentConfig and calls its runStep. isRunning and isWaiting
 * read the processor's state code, and stop resets the processor and drops it. The public instance
 * methods are synchronized, so these checks and changes of currentConfig do not interleave.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.lang.ref.SoftReference;

public class DeviceConfigManager {

    // 设备配置模式
    public static final class ConfigMode {
        /**
         * Wifi配置模式
         */
        public static final int MODE_WIFI = 1;

        /**
         * 蓝牙配置模式
         */
        public static final int MODE_BLUETOOTH = 2;

        /**
         * AP配置
         */
        public static final int MODE_AP = 3;

        /**
         * 无模式
         */
        public static final int MODE_NONE = 4;

        private static final int[] MODES = {
                MODE_WIFI,
                MODE_BLUETOOTH,
                MODE_AP,
                MODE_NONE
        };

        /**
         * Returns a copy so callers cannot change MODES; its length of 4 sizes ConfigModeMap's
         * table.
         */
        public static int[] values() {
            return MODES.clone();
        }

        protected ConfigMode() {
        }
    }

    // 单例
    private volatile static DeviceConfigManager instance;

    // 配置引用关系
    private volatile SoftReference<ApConfigManager> wifiConfigRef;
    /**
     * Soft references let an idle processor be collected under memory pressure; a cleared
     * reference only means a new one is built.
     */
    private volatile SoftReference<ConfigEngine> bluetoothConfigRef;
    private volatile SoftReference<ApDeviceConfig> apConfigRef;

    // 正在运行的设备配置
    private volatile DeviceConfigProcessor currentConfig;

    // 设备配置运行状态
    private volatile int state = ConfigMode.MODE_NONE;

    /**
     * 获取设备配置管理器(线程安全)
     * @return 返回设备配置管理器实例
     */
    public static DeviceConfigManager getInstance() {
        // Double-checked locking; instance is volatile, so no thread sees a partly built manager.
        if (instance == null) {
            synchronized (DeviceConfigManager.class) {
                if (instance == null) {
                    instance = new DeviceConfigManager();
                }
            }
        }
        return instance;
    }

    protected DeviceConfigManager() {
    }

    /**
     * 启动设备配置
     *
     * @param configMode 选择的配网模式，取值见{@link ConfigMode}
     * @param configData 配网所需数据
     * @param callback   配网步骤回调
     * @return 启动成功:true, 启动失败:false
     */
    public final synchronized boolean startConfig(int configMode, ConfigData configData,
            MSmartStepDataCallback<Bundle> callback) {

        // A running configuration has to be stopped by the caller, while a waiting one is stopped
        // here and replaced.
        if (isRunning()) {
            throw new IllegalStateException("Device configuration is running, please stop it first!");
        }
        if (isWaiting()) {
            stop();
        }

        // 启动配置
        switch (ConfigModeMap.ordinalMap[configMode - 1]) {
            // ordinalMap is indexed at configMode - 1, so 0 or values above 4 throw
            // ArrayIndexOutOfBoundsException; MODE_NONE maps to 0 and reaches the default.
            case 1:
                // 判断是否存在缓存的wifi配置对象
                if (wifiConfigRef != null && wifiConfigRef.get() != null) {
                    currentConfig = wifiConfigRef.get();
                } else {
                    // 构造wifi配置对象
                    ApConfigManager apConfig = new ApConfigManager();
                    wifiConfigRef = new SoftReference<>(apConfig);
                    currentConfig = apConfig;
                }
                break;
            case 2:
                // 判断是否存在缓存的蓝牙配置对象
                if (bluetoothConfigRef != null && bluetoothConfigRef.get() != null) {
                    currentConfig = bluetoothConfigRef.get();
                } else {
                    // 构造蓝牙配网
                    ConfigEngine engine = new ConfigEngine();
                    bluetoothConfigRef = new SoftReference<>(engine);
                    currentConfig = engine;
                }
                break;
            case 3:
                // 判断是否存在缓存的AP配网
                if (apConfigRef != null && apConfigRef.get() != null) {
                    currentConfig = apConfigRef.get();
                } else {
                    // 构造AP配网
                    ApDeviceConfig apDeviceConfig = new ApDeviceConfig();
                    apConfigRef = new SoftReference<>(apDeviceConfig);
                    currentConfig = apDeviceConfig;
                }
                break;
            default:
                throw new IllegalArgumentException("Device config type is NONE!");
        }

        // runStep's result is returned as is, and currentConfig stays set even when it returns
        // false.
        return currentConfig.runStep(configData, callback);
    }

    /**
     * 继续设备配置，用于恢复暂停的设备配置
     * @return true：恢复设备成功, false: 恢复设备失败
     */
    public final synchronized boolean resume() {
        // The AP processor throws from checkPrerequisites, but it never reaches the waiting state.
        if (isWaiting()) {
            // 指定配置对象的恢复方法
            return currentConfig.checkPrerequisites();
        } else if (isRunning()) {
            Logger.d("Device configuration is waiting!");
            return true;
        }
        throw new IllegalStateException("Resume failed,Device configuration is not in waiting!");
    }

    /**
     * 停止设备配置
     */
    public final synchronized void stop() {
        // reset runs before the reference is dropped, so the processor closes its channel and
        // session; the soft reference for its mode still points to it.
        if (currentConfig != null) {
            currentConfig.reset();
            currentConfig = null;
        }
        state = ConfigMode.MODE_NONE;
    }

    /**
     * 判断设备是否在配网中
     * @return true：设备在配网中
     */
    public final synchronized boolean isRunning() {
        // Running means STEP_FIND_IN_ROUTER; waiting, below, means STEP_CONNECT_ROUTER.
        return currentConfig != null
                && DeviceConfigProcessor.ConfigStateCode.STEP_FIND_IN_ROUTER == currentConfig.getState();
    }

    /**
     * 判断设备配网任务是否处于等待中
     * @return true：设备配网任务处于等待中
     */
    public final synchronized boolean isWaiting() {
        return currentConfig != null
                && DeviceConfigProcessor.ConfigStateCode.STEP_CONNECT_ROUTER == currentConfig.getState();
    }
}
