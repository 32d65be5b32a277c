/*
 * Singleton entry point that sets up the SDK once and then hands out manager objects by name.
 * initSDKWithAppID copies the arguments and FeatureFlags values into the shared AppConfig,
 * initializes the database and network monitor, and starts the background task once. It then fills
 * a manager cache whose proxy classes depend on the flags, and only then sets mInitialized.
 * getSDKManager and handlePushMessage read that flag, so initialization must come first. Listener
 * methods just add to or remove from the EventDispatcher listener collection, and push messages
 * reach it as events.
 */
package com.branoro.iot.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.branoro.iot.sdk.AppConfig;
import com.branoro.iot.sdk.BackgroundTaskManager;
import com.branoro.iot.sdk.ComponentInitializer;
import com.branoro.iot.sdk.DatabaseManager;
import com.branoro.iot.sdk.EventDispatcher;
import com.branoro.iot.sdk.FeatureFlags;
import com.branoro.iot.sdk.ForegroundNetworkMonitor;
import com.branoro.iot.sdk.Logger;
import com.branoro.iot.sdk.ThreadPools;
import com.branoro.iot.sdk.business.MSmartUserManagerProxy;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * MSmart SDK入口类，单例模式，该类提供全局的SDK初始化及设置方法，通过getSDKManager方法获取各类Manager实例。
 * 为接口调用方便，所有Manager中的接口对象均以Bundle形式包装进行传递，请注意key的有效性，不熟悉的key请勿填写，尽可能地避免控制命令冲突；
 * 以Model形式封装的，均为对外提供的消息实体，请按照文档中说明使用。
 */
public final class MSmartSDK {

    /**
    * 家庭管理器名字，暂不开放
    */
    private static final String FAMILY_MANAGER_NAME = "familyManager";

    /**
    * 家庭设备管理器名字
    */
    public final static String DEVICE_MANAGER_NAME = "deviceManager";

    /**
    * 用户管理器名字
    */
    public final static String USER_MANAGER_NAME = "userManager";

    /**
    * 请求管理器名字，暂不开放
    */
    private static final String REQUEST_MANAGER_NAME = "requestManager";

    /**
     * TAG
     */
    private static final String TAG = "MSmartSDK";

    /**
     * 单例对象
     */
    private static final MSmartSDK INSTANCE = new MSmartSDK();

    /**
     * Manager缓存
     */
    private final Map<String, Object> mManagerCache = new HashMap<String, Object>();

    /**
     * 用于表明SDK是否初始化
     */
    private volatile boolean mInitialized = false;

    /**
     * Private, so the eagerly created INSTANCE is the only object of this class.
     */
    private MSmartSDK() {
    }

    /**
     * 单例获取
     *
     * @return MSmartSDK实例
     */
    public static MSmartSDK getInstance() {
        return INSTANCE;
    }

    /**
     * SDK初始化，初始化SDK只能调用一次，其余所有Manager接口须在SDK初始化成功后使用，可在application中进行调用。
     *
     * @param context application context
     * @param appID   appID,为IOT开放平台注册的应用ID
     * @param appKey  IOT开放平台注册的应用Key
     * @param appSrc  IOT开放平台的应用Src
     */
    public final synchronized void initSDKWithAppID(Context context, String appID, String appKey, String appSrc) {
        // A repeat call returns here and ignores its new arguments. The synchronized method keeps
        // two threads from both getting past this check.
        if (mInitialized) {
            return;
        }

        // Validation runs after the initialized check, so bad arguments on a repeat call do not
        // throw.
        if (context == null
                || TextUtils.isEmpty(appID)
                || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(appSrc)) {
            throw new IllegalArgumentException("Initializing SDK failed,params should not be null!");
        }

        // Only the application context is stored and passed on below, so callers may hand in any
        // Context.
        Context applicationContext = context.getApplicationContext();

        AppConfig appConfig = AppConfig.getInstance();
        appConfig.context = applicationContext.getApplicationContext();// 必须是Application的Context
        appConfig.appId = appID;
        appConfig.appKey = appKey;
        // secretKey and publicKey both receive the same appKey value.
        appConfig.secretKey = appKey;
        appConfig.publicKey = appKey;
        appConfig.source = appSrc;

        appConfig.channelId = "1";
        appConfig.lanVerifyEnabled = false;
        appConfig.lanDefaultKey = null;
        appConfig.lanLocalKey = null;
        appConfig.mSmartKeyDefines = null;

        // One flag picks both scheme and host. When it is on, baseUrl is https with no explicit
        // port; when it is off, baseUrl is http with port 10050.
        AppConfig.getInstance().encrypted = FeatureFlags.encryptEnabled;
        String hostname = FeatureFlags.encryptEnabled ? "api.iot.example" : "api.iot.example:10050";

        AppConfig.getInstance().baseUrl = (FeatureFlags.encryptEnabled ? "https://" : "http://") + hostname;
        AppConfig.getInstance().apiPrefix = "v1";

        AppConfig.getInstance().enableOTA = FeatureFlags.otaEnabled;
        AppConfig.getInstance().envSandbox = FeatureFlags.sandboxEnabled;
        AppConfig.getInstance().envTest = FeatureFlags.testEnabled;

        DatabaseManager.getInstance().init(applicationContext, "MSMART_SDK3");

        ForegroundNetworkMonitor.getInstance(applicationContext);

        // 后台任务只启动一次
        BackgroundTaskManager taskManager = BackgroundTaskManager.getInstance();
        // The flag is set before the task is submitted, so a later pass through this method never
        // submits it again.
        if (!taskManager.started) {
            taskManager.started = true;
            ThreadPools.getExecutor().execute(taskManager.startRunnable);
        }

        // Any failure to load or create a proxy below is printed and swallowed, and initialization
        // still completes. Managers stored before the failure stay; a missing one later makes
        // getSDKManager throw.
        try {
            // Keys are stored lowercased, so lookups ignore case. For example, "DeviceManager"
            // finds "devicemanager".
            mManagerCache.put(USER_MANAGER_NAME.toLowerCase(), new MSmartUserManagerProxy());
            // With the log flag on, the family and family-device proxies are registered; with it
            // off, only the user-device proxy is registered under the device name.
            if (FeatureFlags.logEnabled) {
                Logger.log(getClass().getPackage().getName());
                mManagerCache.put(FAMILY_MANAGER_NAME.toLowerCase(), Class.forName("com.branoro.iot.sdk.business.MSmartFamilyManagerProxy").newInstance());
                mManagerCache.put(DEVICE_MANAGER_NAME.toLowerCase(), Class.forName("com.branoro.iot.sdk.business.MSmartFamilyDeviceManagerProxy").newInstance());
            } else {
                mManagerCache.put(DEVICE_MANAGER_NAME.toLowerCase(), Class.forName("com.branoro.iot.sdk.business.MSmartUserDeviceManagerProxy").newInstance());
            }

            if (FeatureFlags.mockEnabled) {
                mManagerCache.put(REQUEST_MANAGER_NAME.toLowerCase(), Class.forName("com.branoro.iot.sdk.business.MSmartRequestManagerProxy").newInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentInitializer.getInstance().init(applicationContext);
        // This is set last, so a reader that sees true also sees the filled cache. The volatile
        // field makes the write visible to the unsynchronized getSDKManager and handlePushMessage.
        mInitialized = true;
        // The app key is masked in the log, while the app ID and source are logged as given.
        Logger.log(TAG, String.format("Initializing SDK success:{appID:%s,mAppKey:%s,mAppSrc:%s}", appID, "******", appSrc));
    }

    /**
     * 取得SDK中的Manager实例，通过Manager的Name取得对应的Manager实例，Manager Name在SDK初始化后方可用。
     *
     * @param name Manager的名字，目前Manager名字定义与SDK中，包括{@link #DEVICE_MANAGER_NAME}、{@link #USER_MANAGER_NAME}
     * @return 名字对应的SDK Manager实例。
     */
    public final Object getSDKManager(String name) {
        if (!mInitialized) {
            throw new IllegalStateException("MSmartSDk was not initialized");
        }

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Manager name Illegal!");
        }

        // An unknown name and a name whose proxy failed to load both end in the same exception as
        // an empty name.
        Object manager = mManagerCache.get(name.toLowerCase());
        if (manager == null) {
            throw new IllegalArgumentException("Manager name Illegal!");
        }

        return manager;
    }

    /**
     * 注册设备事件监听
     */
    public final void registerSDKEventListener(MSmartEventListener listener) {
        // Null listeners are ignored rather than stored in the dispatcher.
        if (listener == null) {
            return;
        }
        EventDispatcher.getInstance().listeners.add(listener);
    }

    /**
     * 移除设备事件监听器，移除已注册的设备事件监听器
     */
    public final void removeSDKEventListener(MSmartEventListener listener) {
        if (listener == null) {
            return;
        }
        EventDispatcher.getInstance().listeners.remove(listener);
    }

    /**
     * 推送消息通知接口
     * <p>
     * 将推送消息封装为事件交给SDK进行统一的分发；SDK未初始化或未开启对应开关时忽略处理
     *
     * @param message 推送消息内容
     */
    public final void handlePushMessage(String message) {
        // Push messages are dropped before init and while no user is logged in: the push handler
        // matches each message against the logged-in user id.
        if (!mInitialized || !AppConfig.getInstance().loggedIn) {
            return;
        }

        Logger.log(message);
        // The raw message becomes the event payload; the dispatcher delivers it to the registered
        // listeners.
        MSmartEvent event = new MSmartEvent(16387, message);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * 设置日志输出
     *
     * @param enable 是否输出日志
     */
    public final void enableLog(boolean enable) {
        // The enable flag is set before the flush.
        Logger.setEnabled(enable);
        Logger.flush();
    }
}
