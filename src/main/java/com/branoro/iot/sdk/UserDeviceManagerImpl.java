/*
 * Implements the user device manager: Wi-Fi device configuration, LAN scanning, sending data to
 * stored and directly connected devices, device and sharing management, OTA queries and cloud
 * sync. Most calls hand their work elsewhere: configuration goes to the DeviceConfigManager
 * singleton, and server and database work goes to AsyncTask subclasses on the inherited executor
 * or to ApiCall callbacks. Immediate errors go to small Runnables posted on the main handler.
 * handleInternalEvent receives login, logout, add and activate events; the synchronized sync and
 * add methods it calls fill the device, type, user, account and user-device tables and the
 * DeviceChannelRegistry, and they serialize those writes on this instance.
 */
package com.branoro.iot.sdk;

import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.business.MSmartUserDeviceManager;
import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.List;

/**
 * 用户设备管理类接口实现类
 */
public final class UserDeviceManagerImpl extends BaseDeviceManager implements MSmartUserDeviceManager {
    /**
     * Log tag passed to the two-argument Logger calls in activeDevice.
     */
    private final String tag = "MSmartUserDeviceManager";
    /**
     * User-device store taken from DatabaseManager when the instance is built.
     * ModifyDeviceInfoTask and syncUserDeviceList use it, while the other methods here call
     * UserDeviceDao statically.
     */
    UserDeviceDao userDeviceStore = DatabaseManager.getInstance().getUserDeviceDao();

    //直连设备连接器
    private DeviceConnector directDeviceConnector;
    /**
     * Latest LAN discovery task; null until scanLanDevice first runs, and replaced on every call.
     */
    private DiscoverDeviceTask lanScanTask;

    /**
     * Sets the inherited push handler, registers this instance with EventDispatcher and creates
     * the single connector that the direct-device methods below share.
     */
    public UserDeviceManagerImpl() {
        pushHandler = new PushMessageHandler();
        EventDispatcher.getInstance().register(this);
        directDeviceConnector = new DeviceConnector();
    }


    /**
     * Starts configuring a device from a ScanResult of the target router. Only one configuration
     * may run at a time, so a running DeviceConfigManager yields error 12290. Type 6101 or 6116
     * builds AP parameters and starts MODE_WIFI. Type 6102 or 6117 builds MSC parameters and
     * starts MODE_BLUETOOTH. Any other type yields error 12289. Unlike the String overload, both
     * errors here reach the callback on the calling thread rather than through the main handler.
     */
    @Override
    public void startConfigureDevice(final ScanResult targetDevice,
                                     final String password,
                                     final int type,
                                     final String connectTargetName,
                                     final Bundle extra,
                                     MSmartStepDataCallback<Bundle> callback) {
        if (!DeviceConfigManager.getInstance().isRunning()) {
            if (type == 6101 || type == 6116) {
                // AP configure mode
                DeviceApConfigParams params = new DeviceApConfigParams();
                // The application context is stored in the params, not the caller's context.
                params.setContext(AppConfig.getInstance().context.getApplicationContext());
                // The AP path strips quotes from the router and device SSIDs; the MSC path below
                // passes them unchanged.
                params.routerSsid = StringUtils.stripQuotes(targetDevice.SSID);
                params.routerSecurityParams = targetDevice.capabilities;
                params.routerPassword = password;
                params.deviceSsid = StringUtils.stripQuotes(connectTargetName);
                // The device network's security comes from the cached scan entry named
                // connectTargetName. If no entry is found, deviceSecurityParams stays unset.
                ScanResult deviceScanResult = findScanResult(connectTargetName);
                if (deviceScanResult != null) {
                    params.deviceSecurityParams = deviceScanResult.capabilities;
                }
                // AP mode uses a freshly generated random string, whereas MSC mode derives its
                // code from the router BSSID and password.
                params.setRandomCodeArray(RandomCodeGenerator.getInstance().generateRandomString());
                // With no extra Bundle, secretKey and deviceName become empty strings. With a
                // Bundle that lacks the key, Bundle.getString yields null instead.
                params.secretKey = extra == null ? "" : extra.getString("secretKeySet");
                params.deviceName = extra == null ? "" : extra.getString("deviceName");

                Logger.info("Start configure ap device: " + params.toString());
                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigMode.MODE_WIFI,
                        params,
                        callback);
            }
            else if (type == 6102 || type == 6117) {
                // MSC configure mode
                DeviceMLConfigParams params = new DeviceMLConfigParams();
                params.setContext(AppConfig.getInstance().context.getApplicationContext());
                // Raw SSIDs and the router BSSID come straight from the ScanResult on this path.
                params.routerSSID = targetDevice.SSID;
                params.routerPassword = password;
                params.deviceSSID = connectTargetName;
                params.routerBSSID = targetDevice.BSSID;
                params.setRandomCodeArray(RandomCodeGenerator.getInstance().generateRandomCode(targetDevice.BSSID, password));
                params.secretKey = extra == null ? "" : extra.getString("secretKeySet");
                params.deviceName = extra == null ? "" : extra.getString("deviceName");

                Logger.info("Start config MSC device: " + params.toString());

                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigMode.MODE_BLUETOOTH,
                        params,
                        callback);
            }
            else {
                Logger.warn("Start config device failed as invalid config type: " + type);
                callback.onError(new MSmartErrorMessage(12289, "Invalid configure type", null));
            }
        }
        else {
            Logger.warn("Configure is running,please stop it first!");
            callback.onError(new MSmartErrorMessage(12290, "Configure is running!", null));
        }
    }

    /**
     * Same flow as the ScanResult overload, but the router is given by SSID and security string.
     * Errors for a busy configuration or an unknown type are posted to the main handler as
     * ConfigureBusyNotifier or ConfigTypeErrorTask, so the callback runs there and not on the
     * caller's thread.
     */
    @Override
    public void startConfigureDevice(final String targetDevice,
                                     final String password,
                                     final String targetDeviceSecurity,
                                     final int type,
                                     final String connectTargetName,
                                     final Bundle extra,
                                     final MSmartStepDataCallback<Bundle> callback) {
        if (!DeviceConfigManager.getInstance().isRunning()) {
            if (type == 6101 || type == 6116) {
                // AP configure mode
                DeviceApConfigParams params = new DeviceApConfigParams();
                params.setContext(AppConfig.getInstance().context.getApplicationContext());
                params.routerSsid = StringUtils.stripQuotes(targetDevice);
                // The AP path uses the caller's security string as given, even when it is empty.
                params.routerSecurityParams = targetDeviceSecurity;
                params.routerPassword = password;
                params.deviceSsid = StringUtils.stripQuotes(connectTargetName);
                ScanResult deviceScanResult = findScanResult(connectTargetName);
                if (deviceScanResult != null) {
                    params.deviceSecurityParams = deviceScanResult.capabilities;
                }
                params.setRandomCodeArray(RandomCodeGenerator.getInstance().generateRandomString());
                params.secretKey = extra == null ? "" : extra.getString("secretKeySet");
                params.deviceName = extra == null ? "" : extra.getString("deviceName");

                Logger.info("Start configure ap device: " + params.toString());

                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigMode.MODE_WIFI,
                        params,
                        callback);
            }
            else if (type == 6102 || type == 6117) {
                // MSC configure mode
                DeviceMLConfigParams params = new DeviceMLConfigParams();
                params.setContext(AppConfig.getInstance().context.getApplicationContext());
                params.routerSSID = targetDevice;
                params.routerSecurityParams = targetDeviceSecurity;
                params.routerPassword = password;
                params.deviceSSID = connectTargetName;
                // MSC needs the router BSSID, so the router SSID is looked up among the cached
                // scan results. Example: if targetDevice is not among them, routerBSSID and the
                // random code array stay unset, and routerSecurityParams keeps the caller's value,
                // which may be empty.
                final ScanResult scanResult = findScanResult(targetDevice);
                if (scanResult != null) {
                    params.routerBSSID = scanResult.BSSID;
                    // The scan's capabilities replace the security string only when the caller
                    // passed null or an empty string.
                    if (TextUtils.isEmpty(targetDeviceSecurity)) {
                        params.routerSecurityParams = scanResult.capabilities;
                    }
                    params.setRandomCodeArray(RandomCodeGenerator.getInstance().generateRandomCode(scanResult.BSSID, password));
                }

                params.secretKey = extra == null ? "" : extra.getString("secretKeySet");
                params.deviceName = extra == null ? "" : extra.getString("deviceName");

                Logger.info("Start config MSC device: " + params.toString());

                DeviceConfigManager.getInstance().startConfig(DeviceConfigManager.ConfigMode.MODE_BLUETOOTH,
                        params,
                        callback);
            }
            else {
                Logger.warn("Start config device failed as invalid config type: " + type);
                mainHandler.post(new ConfigTypeErrorTask(UserDeviceManagerImpl.this, callback));
            }
        }
        else {
            Logger.warn("Configure is running,please stop it first!");
            mainHandler.post(new ConfigureBusyNotifier(UserDeviceManagerImpl.this, callback));
        }
    }

    @Override
    public void resumeConfigureDevice() {
        // Resume is forwarded only while the configuration is waiting or running; in any other
        // state the call is logged and ignored.
        if (!DeviceConfigManager.getInstance().isWaiting() && !DeviceConfigManager.getInstance().isRunning()) {
            Logger.warn("Resume configuration failed as config not running!");
            return;
        }
        DeviceConfigManager.getInstance().resume();
    }

    @Override
    public void stopConfigureDevice() {
        // Stop is forwarded with no state check, unlike resume.
        DeviceConfigManager.getInstance().stop();
    }

    @Override
    public int getConfigureTypeByQRCode(final String deviceQrCode) {
        return super.getConfigureTypeByQRCode(deviceQrCode);
    }

    @Override
    public void scanLanDevice(int onlineType, MSmartDataCallback<List<DeviceModel>> callback) {
        // Each call builds a new discovery task filtered by DeviceTypeFilter for the given online
        // type, wraps the callback in DiscoveryResultConverter and runs the task on the shared
        // thread pool. The field keeps only the newest task, so stopScanLanDevice reaches that one
        // alone.
        lanScanTask = new DiscoverDeviceTask(
                new DeviceTypeFilter(UserDeviceManagerImpl.this),
                onlineType);
        lanScanTask.callback = new DiscoveryResultConverter(UserDeviceManagerImpl.this, callback);
        ThreadPools.getExecutor().execute(lanScanTask);
    }

    @Override
    public void stopScanLanDevice() {
        // Before the first scan there is nothing to cancel.
        if (lanScanTask != null) {
            lanScanTask.cancel();
        }
    }

    @Override
    public void sendDeviceData(String deviceId, byte[] deviceData, MSmartDataCallback<byte[]> callback) {
        // The device is looked up in both the table and DeviceChannelRegistry. The error is posted only
        // when both lookups miss.
        Device storedDevice = DeviceTable.findById(deviceId);
        Device registryDevice = DeviceChannelRegistry.getInstance().getDeviceById(deviceId);
        if (storedDevice == null && registryDevice == null) {
            mainHandler.post(new DeviceNotExistTask(UserDeviceManagerImpl.this, callback));
            return;
        }

        // When both lookups hit, the registry copy is used in preference to the table row.
        if (registryDevice != null) {
            DeviceDataSender.getInstance().sendData(registryDevice,
                    deviceData,
                    callback);
        }
        else
        {
            DeviceDataSender.getInstance().sendData(storedDevice,
                    deviceData,
                    callback);
        }
    }

    @Override
    public void getDeviceTypeName(String deviceType, MSmartDataCallback<Bundle> callback) {
        // The type lookup runs synchronously on the caller's thread; only the delivery is posted
        // to the main handler. A hit yields a Bundle with the keys deviceTypeName and deviceType.
        DeviceTypeName deviceTypeName = DeviceTypeTable.findByType(deviceType);
        if (deviceTypeName != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("deviceTypeName", deviceTypeName.deviceTypeName);
            resultBundle.putString("deviceType", deviceTypeName.deviceType);
            mainHandler.post(new DeviceTypeNameResultTask(UserDeviceManagerImpl.this, callback, resultBundle));
        }
        else {
            Logger.error("Not found device type name: " + deviceType);
            mainHandler.post(new DeviceTypeInvalidTask(UserDeviceManagerImpl.this, callback));
        }
    }

    @Override
    public void modifyDeviceInfo(final String deviceId, final String name, final String description, MSmartCallback callback) {
        // Returns at once; ModifyDeviceInfoTask does the server call and local updates on the
        // inherited executor and reports on the main thread.
        AsyncTask modifyTask = new ModifyDeviceInfoTask(UserDeviceManagerImpl.this, deviceId, name, description, callback);
        modifyTask.executeOnExecutor(executor);
    }

    @Override
    public void getAllDeviceList(MSmartDataCallback<List<Bundle>> callback) {
        // Each list, lookup, share and delete call creates a fresh AsyncTask on the inherited
        // executor. An AsyncTask instance may run only once, so tasks are never reused.
        AsyncTask localDevicesTask = new LoadLocalDevicesTask(UserDeviceManagerImpl.this, callback);
        localDevicesTask.executeOnExecutor(executor);
    }


    @Override
    public void getDeviceByID(final String deviceId, MSmartDataCallback<Bundle> callback) {
        AsyncTask localDeviceTask = new GetLocalDeviceTask(UserDeviceManagerImpl.this, deviceId, callback);
        localDeviceTask.executeOnExecutor(executor);
    }

    @Override
    public void getDeviceUserList(List<String> deviceIds, MSmartDataCallback<List<Bundle>> callback) {
        AsyncTask shareUsersTask = new GetDeviceShareUsersTask(UserDeviceManagerImpl.this, deviceIds, callback);
        shareUsersTask.executeOnExecutor(executor);
    }

    @Override
    public void getDeviceUserList(String deviceId, MSmartDataCallback<List<Bundle>> callback) {
        // The single-ID overload uses GetDeviceShareListTask, while the list overload above uses
        // GetDeviceShareUsersTask.
        AsyncTask shareListTask = new GetDeviceShareListTask(UserDeviceManagerImpl.this, deviceId, callback);
        shareListTask.executeOnExecutor(executor);
    }

    @Override
    public void deleteDevice(final String deviceId, MSmartCallback callback) {
        AsyncTask deleteTask = new DeleteDeviceTask(UserDeviceManagerImpl.this, deviceId, callback);
        deleteTask.executeOnExecutor(executor);
    }

    @Override
    public void inviteDeviceUser(final String userId, final String deviceId, final MSmartCallback callback) {
        // Runs through the ApiCall callback, not the executor. Threading of the result depends
        // on InviteUserCallback.
        ApiCall resultCall = apiClient.inviteShare(userId, deviceId);
        resultCall.execute(new InviteUserCallback(UserDeviceManagerImpl.this, callback));
    }

    @Override
    public void confirmDeviceInvitation(String deviceId, String userId, boolean confirm, MSmartCallback callback) {
        AsyncTask task = new ResponseInvitationTask(UserDeviceManagerImpl.this,
                deviceId,
                userId,
                confirm,
                callback);
        task.executeOnExecutor(executor);
    }

    @Override
    public void applyDevice(String deviceId, String cause, MSmartCallback callback) {
        // Like inviteDeviceUser, this goes through ApiCall.execute with a result callback instead
        // of an AsyncTask.
        ApiCall resultCall = apiClient.sendShareRequest(deviceId, cause);
        resultCall.execute(new ApplyDeviceCallback(UserDeviceManagerImpl.this, callback));
    }

    @Override
    public void confirmDeviceApply(final String deviceId, final String userId, boolean confirm, MSmartCallback callback) {
        AsyncTask task = new ApplyDeviceTask(UserDeviceManagerImpl.this, deviceId, userId, confirm, callback);
        task.executeOnExecutor(executor);
    }

    @Override
    public void deleteDeviceUser(final String userId, final String deviceId, MSmartCallback callback) {
        AsyncTask task = new DeleteUserDeviceTask(UserDeviceManagerImpl.this, userId, deviceId, callback);
        task.executeOnExecutor(executor);
    }

    @Override
    public void queryCurDevice(MSmartDataCallback<Bundle> callback) {
        // The direct-device calls share the one connector created in the constructor;
        // sendDataToDirectDevice reads its current session.
        directDeviceConnector.findDevices(callback);
    }

    @Override
    public void connectCurDevice(final String deviceId, MSmartCallback callback) {
        directDeviceConnector.connect(deviceId, callback);
    }

    @Override
    public void sendDataToDirectDevice(final byte[] data, final MSmartDataCallback<byte[]> callback) {
        // Sends raw bytes over the connector's current session. A packet is built only when a
        // session exists, it has a channel and that channel reports connected. Otherwise error
        // 8448/8452 is posted through the connector's main handler. The reply is parsed as
        // RawResult and delivered through CallbackResponseHandler.
        DeviceConnector connector = directDeviceConnector;
        if (connector.currentSession != null && connector.currentSession.channel != null
                && connector.currentSession.channel.isConnected()) {
            // Each packet carries the channel token and a fresh id from Packet.nextId; the two
            // short values are the same for every raw send from here.
            TransportPacket message = new TransportPacket(connector.currentSession.channel.token,
                    (short) 32,
                    (short) -32736,
                    Packet.nextId(),
                    data);
            connector.connectionManager.executeAsync(connector.currentSession.channel,
                    message,
                    new ClassResult<>(RawResult.class),
                    new CallbackResponseHandler(connector, callback));
            return;
        }
        MSmartErrorMessage error = new MSmartErrorMessage(8448, 8452, "Device not connected", null);
        connector.mainHandler.post(new ErrorNotifyRunnable(connector, callback, error));
    }

    @Override
    public void queryDeviceOTAState(final String deviceId, MSmartDataCallback<List<Bundle>> callback) {
        // The OTA calls all run through ApiCall callbacks; the two query callbacks also receive
        // deviceId.
        ApiCall otaDetailCall = apiClient.checkUpdate(deviceId);
        otaDetailCall.execute(new OtaDetailCallback(UserDeviceManagerImpl.this, deviceId, callback));
    }

    @Override
    public void startDeviceOTA(String deviceId, MSmartCallback callback) {
        ApiCall deviceRequestCall = apiClient.confirmUpdate(deviceId);
        deviceRequestCall.execute(new SimpleResultCallback(UserDeviceManagerImpl.this, callback));
    }

    @Override
    public void queryCurrentDeviceOTAVersion(String deviceId, MSmartDataCallback<List<Bundle>> callback) {
        ApiCall deviceRequestCall = apiClient.getCurrentVersion(deviceId);
        deviceRequestCall.execute(new OtaBasicCallback(UserDeviceManagerImpl.this, deviceId, callback));
    }

    @Override
    public void syncCloudData(MSmartCallback callback) {
        // Cloud sync is handed to CallbackTask on the inherited executor.
        AsyncTask coreTask = new CallbackTask(UserDeviceManagerImpl.this, callback);
        coreTask.executeOnExecutor(executor);
    }

    @Override
    public MSmartErrorMessage handleInternalEvent(final MSmartEvent event) {
        // Dispatches by event code. 4097, logged as login success, runs syncDataAfterLogin with
        // the event extras. 4098, logged as logout, stops the channel registry. 16385 adds and
        // 16386 activates the Device stored under the key device. Any other code falls through to
        // the base class. A missing device makes the add and activate paths throw
        // IllegalArgumentException.
        switch (event.eventCode) {
            case 4097:
                Logger.debug("Handle login success internal event!");
                return syncDataAfterLogin(event.getExtraData());
            case 4098:
                Logger.debug("Handle logout success internal event!");
                DeviceChannelRegistry.getInstance().stop();
                return null;
            case 16385:
                Logger.debug("Handle internal add event!");
                return addLocalDevice((Device) event.getExtraData().getSerializable("device"));
            case 16386:
                Logger.debug("Handle internal active event!");
                return activeDevice((Device) event.getExtraData().getSerializable("device"));
        }
        return super.handleInternalEvent(event);
    }

    /**
     * 同步登录后用户相关数据
     */
    private synchronized MSmartErrorMessage syncDataAfterLogin(final Bundle loginResult) {
        // Order matters. The registry is started and the user API config reset before any table
        // work, old bound rows are cleared, and then types, user info and the device list are
        // stored in that order. Each stage runs only if the earlier ones succeeded.
        Logger.info("Sync data after login success!");
        long startTimeStamp = System.currentTimeMillis();
        //初始化所有组件数据
        DeviceChannelRegistry.getInstance().start();
        UserApiConfig.reset();
        DeviceDataSender.getInstance().init(AppConfig.getInstance().context);

        // Every bound user-device row is deleted together with its device row by SN, so devices no
        // longer on the server disappear; unbound rows survive.
        List<UserDevice> deviceList = UserDeviceDao.queryAllDevices();
        for (final UserDevice device : deviceList) {
            if (device.bound) {
                UserDeviceDao.deleteDevice(device);
                DeviceTable.deleteDeviceBySn(device.deviceSn);
            }
        }
        deviceList.clear();

        //同步本地数据库数据,如果同步失败,直接返回
        Logger.info("Begin request data");
        ApiCall typeRequest = apiClient.listApplianceTypes();
        ApiCall userInfoRequest = userApi.getUserInfo();
        ApiCall userDeviceListRequest = apiClient.listUserAppliances();

        // All three requests are executed one after another before any result is checked. User
        // info and the device list are therefore fetched even when the type request fails, and
        // their responses are then discarded.
        ApiResponse deviceTypeResponse = typeRequest.execute(null);
        ApiResponse userInfoResponse = userInfoRequest.execute(null);
        ApiResponse deviceListResponse = userDeviceListRequest.execute(null);
        if (deviceTypeResponse.getResponse().isSuccess()) {
            Logger.info("Sync device type data success!");
            ApplianceTypeListResponse typeListResponse = (ApplianceTypeListResponse) deviceTypeResponse.getResponse().data;
            List<ApplianceTypeListResponse.ApplianceType> deviceTypes = typeListResponse.list;
            // A null or empty type list is not an error; sync moves on to user info.
            if (deviceTypes != null && !deviceTypes.isEmpty()) {
                for (final ApplianceTypeListResponse.ApplianceType deviceType : deviceTypes) {
                    DeviceTypeName newDeviceType = new DeviceTypeName();
                    newDeviceType.deviceType = deviceType.type;
                    newDeviceType.deviceTypeName = deviceType.name;
                    DeviceTypeTable.insertDeviceType(newDeviceType);
                }
                deviceTypes.clear();
            }

            //首先保证账号信息同步成功
            if (userInfoResponse.getResponse().isSuccess()) {
                Logger.info("Sync user info success!");
                UserInfo userInfoData = (UserInfo) userInfoResponse.getResponse().data;
                // The stored user id comes from AppConfig, while the account row takes its id from
                // the server response. The nickname, signature and profile picture URL map onto
                // nickName, userName and userExtra.
                User userInfo = new User();
                userInfo.userId = AppConfig.getInstance().userId;
                userInfo.mobile = userInfoData.mobile;
                userInfo.email = userInfoData.email;
                userInfo.address = userInfoData.address;
                userInfo.age = userInfoData.age;
                userInfo.nickName = userInfoData.nickname;
                userInfo.userName = userInfoData.signature;
                userInfo.sex = userInfoData.sex;
                userInfo.telephone = userInfoData.phone;
                userInfo.userExtra = userInfoData.profilePicUrl;
                UserTable.insertUser(userInfo);

                Account account = new Account();
                account.userId = userInfoData.id;
                // The account name comes from the login result under userAccount, and the stored
                // password is always an empty string.
                account.userAccount = loginResult.getString("userAccount");
                account.userPassword = "";
                AccountTable.insertAccount(account);
                if (deviceListResponse.getResponse().isSuccess()) {
                    Logger.info("Sync user device list success!");
                    ApplianceListResult deviceListResult = (ApplianceListResult) deviceListResponse.getResponse().data;
                    List<ApplianceListResult.ApplianceInfo> deviceInfoList = deviceListResult.list;
                    if (deviceInfoList != null && !deviceInfoList.isEmpty()) {
                        String appKey = AppConfig.getInstance().appKey;
                        for (final ApplianceListResult.ApplianceInfo deviceInfo : deviceInfoList) {
                            // Entries with userType 2 are skipped and get no local rows.
                            if ("2".equals(deviceInfo.userType)) {
                                continue;
                            }
                            // The SN arrives encrypted and is decrypted with the app key; the
                            // result keys both the device table and the user-device table.
                            final String derivedSn = CryptoUtils.decrypt(deviceInfo.sn, appKey);
                            Device newDevice = new Device();
                            newDevice.deviceSn = derivedSn;
                            newDevice.deviceId = deviceInfo.id;
                            newDevice.wanOnline = "1".equals(deviceInfo.onlineStatus);
                            newDevice.setDeviceType(deviceInfo.type);
                            newDevice.deviceSubtype = deviceInfo.modelNumber;
                            newDevice.deviceName = deviceInfo.name;
                            newDevice.description = deviceInfo.des;
                            newDevice.protocolVersion = deviceInfo.wifiVersion;
                            newDevice.lanOnline = false;
                            newDevice.protocolVersion = "0";
                            // An existing device row keeps its LAN online flag while the server
                            // fields are refreshed. Example: a device cached with lanOnline true
                            // and now listed with onlineStatus 0 is stored with wanOnline false
                            // and lanOnline true.
                            final Device cachedDevice = DeviceTable.findBySn(derivedSn);
                            if (cachedDevice == null) {
                                DeviceTable.insertDevice(newDevice);
                            }
                            else {
                                newDevice.lanOnline = cachedDevice.lanOnline;
                                DeviceTable.updateDevice(newDevice);
                            }

                            final UserDevice userDevice = new UserDevice();
                            userDevice.userId = AppConfig.getInstance().userId;
                            userDevice.deviceSn = derivedSn;
                            userDevice.deviceName = deviceInfo.name;
                            userDevice.bound = true;
                            // Role 1003 is set when the server's user id for the device equals the
                            // current user id, and 1004 otherwise.
                            userDevice.roleId = AppConfig.getInstance().userId.equals(deviceInfo.userId) ? "1003" : "1004";
                            UserDevice cachedUserDevice = UserDeviceDao.queryDeviceByKey(derivedSn, AppConfig.getInstance().userId);
                            if (cachedUserDevice == null) {
                                UserDeviceDao.insertDevice(userDevice);
                            }
                            else {
                                UserDeviceDao.updateDevice(userDevice);
                            }
                            // The registry receives the same Device object written to the table,
                            // and DeviceManager is given the id for this SN asynchronously.
                            DeviceChannelRegistry.getInstance().putDevice(newDevice);
                            DeviceManager.getInstance().setDeviceIdAsync(newDevice.deviceId, newDevice.deviceSn);
                        }
                        deviceInfoList.clear();
                    }

                    Logger.info("Sync data after login coast time: " + (System.currentTimeMillis() - startTimeStamp));
                    return null;
                }
                else {
                    // A failed stage maps the response to an SDK error, submits an error event
                    // created with code 4 to the background task manager and returns the error.
                    // Data stored by earlier stages is kept.
                    Logger.info("Sync user device list failed: " + deviceListResponse.getResponse().toString());
                    MSmartErrorMessage error = ErrorMapper.map(deviceListResponse.getResponse());
                    ErrorEventFactory.getInstance();
                    final ErrorInfo errorEvent = ErrorEventFactory.createError(4, error);
                    BackgroundTaskManager.getInstance().submit(errorEvent);
                    return error;
                }
            }
            else {
                Logger.error("Sync user info failed: " + userInfoResponse.getResponse().toString());
                MSmartErrorMessage error = ErrorMapper.map(userInfoResponse.getResponse());
                ErrorEventFactory.getInstance();
                final ErrorInfo errorEvent = ErrorEventFactory.createError(4, error);
                BackgroundTaskManager.getInstance().submit(errorEvent);
                return error;
            }
        }
        else {
            Logger.error("Sync device type data failed: " + deviceTypeResponse.getResponse().toString());
            MSmartErrorMessage error = ErrorMapper.map(deviceTypeResponse.getResponse());
            ErrorEventFactory.getInstance();
            final ErrorInfo errorEvent = ErrorEventFactory.createError(4, error);
            BackgroundTaskManager.getInstance().submit(errorEvent);
            return error;
        }
    }

    /**
     * Stores a device passed in by an internal add event. It inserts or updates the device row by
     * SN, creates or updates the current user's row as bound with role 1003, then puts the device
     * in the registry. No server call is made, and the result is always null.
     */
    private synchronized MSmartErrorMessage addLocalDevice(final Device info) {
        if (info == null) {
            throw new IllegalArgumentException("Add device but device illegal!");
        }

        Device dbDeviceInfo = DeviceTable.findBySn(info.deviceSn);
        if (dbDeviceInfo == null) {
            DeviceTable.insertDevice(info);
        }
        else {
            DeviceTable.updateDevice(info);
        }

        UserDevice queryDevice = UserDeviceDao.queryDeviceByKey(info.deviceSn, 
                AppConfig.getInstance().userId);
        if (queryDevice == null) {
            final UserDevice userDevice = new UserDevice();
            userDevice.deviceSn = info.deviceSn;
            userDevice.userId = AppConfig.getInstance().userId;
            userDevice.deviceName = info.deviceName;
            userDevice.bound = true;
            userDevice.roleId = "1003";
            UserDeviceDao.insertDevice(userDevice);
        }
        else {
            queryDevice.userId = AppConfig.getInstance().userId;
            queryDevice.deviceName = info.deviceName;
            queryDevice.bound = true;
            queryDevice.roleId = "1003";
            UserDeviceDao.updateDevice(queryDevice);
        }
        DeviceChannelRegistry.getInstance().putDevice(info);
        return null;
    }

    /**
     * Binds a device to the current account on the server, then mirrors it locally. Success
     * returns an MSmartErrorMessage with code 0 and the updated Device under the extra key device,
     * not null as addLocalDevice does. Failure maps the bind response to an error, submits an
     * error event and returns it with nothing stored.
     */
    private synchronized MSmartErrorMessage activeDevice(final Device info) {
        if (info == null) {
            throw new IllegalArgumentException("Add device but device illegal!");
        }
        // A missing name is built from the type name (none when the type is not in
        // DeviceTypeTable), SN and SSID.
        if (TextUtils.isEmpty(info.deviceName)) {
            DeviceTypeName deviceType = DeviceTypeTable.findByType(info.deviceType);
            // Example: with no type name found, buildPrefixedId receives null for the prefix along
            // with the SN and SSID.
            info.deviceName = StringUtils.buildPrefixedId(deviceType == null ? null : deviceType.deviceTypeName, info.deviceSn, info.deviceSsid);
        }
        //创建设备到账号下
        ApiCall activeRequest = apiClient.bindAppliance(info.deviceSn,
                info.deviceName,
                info.deviceType,
                info.deviceSubtype,
                info.description);
        // The bind request runs synchronously, and its data carries the server's new device id
        // used for everything below.
        ApiResponse<ApplianceModel> jsonResponse = (ApiResponse<ApplianceModel>) activeRequest.execute(null);
        if (jsonResponse.getResponse().isSuccess()) {
            Logger.debug(tag, "Active device by SN success! ");
            String deviceId = jsonResponse.getResponse().data.id;
            boolean isWanOnline = false;

            //尝试查询服务器设备在线状态
            ApiCall bindInfoRequest = apiClient.getBindInfo(deviceId);
            ApiResponse bindInfoResponse = bindInfoRequest.execute(null);
            // The online flag defaults to the stored row's value, or to the incoming device's when
            // there is no row, and a successful bind-info reply overrides it. Example: stored
            // wanOnline true with bind-info onlineStatus 0 gives false, while a failed bind-info
            // request keeps true.
            Device dbDeviceInfo = DeviceTable.findBySn(info.deviceSn);
            if (dbDeviceInfo == null) {
                isWanOnline = info.wanOnline;
            }
            else {
                isWanOnline = dbDeviceInfo.wanOnline;
            }

            if (bindInfoResponse.getResponse().isSuccess()) {
                BindInfoResponse bindResponse = (BindInfoResponse) bindInfoResponse.getResponse().data;
                isWanOnline = "1".equals(bindResponse.onlineStatus);
            }
            else {
                Logger.error("Active device success,while request device bind info failed: " + bindInfoResponse.getResponse().toString());
            }

            //添加到设备表
            info.deviceId = deviceId;
            info.wanOnline = isWanOnline;
            // For an existing row only the id, both online flags and the name are copied over; its
            // other stored fields are kept.
            if (dbDeviceInfo == null) {
                Logger.info("Add device to db: " + deviceId);
                DeviceTable.insertDevice(info);
            }
            else {
                Logger.info("Update device to db: " + deviceId);
                dbDeviceInfo.deviceId = deviceId;
                dbDeviceInfo.wanOnline = isWanOnline;
                dbDeviceInfo.lanOnline = info.lanOnline;
                dbDeviceInfo.deviceName = info.deviceName;
                DeviceTable.updateDevice(dbDeviceInfo);
            }

            //添加到设备用户关系表
            UserDevice queryDevice = UserDeviceDao.queryDeviceByKey(info.deviceSn, 
                    AppConfig.getInstance().userId);
            if (queryDevice == null) {
                final UserDevice userDevice = new UserDevice();
                userDevice.deviceSn = info.deviceSn;
                userDevice.userId = AppConfig.getInstance().userId;
                userDevice.deviceName = info.deviceName;
                userDevice.bound = true;
                userDevice.roleId = "1003";
                UserDeviceDao.insertDevice(userDevice);
            }
            else {
                queryDevice.userId = AppConfig.getInstance().userId;
                queryDevice.deviceName = info.deviceName;
                queryDevice.bound = true;
                queryDevice.roleId = "1003";
                UserDeviceDao.updateDevice(queryDevice);
            }

            // sync to registry
            DeviceChannelRegistry.getInstance().removeDevice(info.deviceSn);
            // Removing by SN first makes the registry entry for this SN the info object just
            // stored, which is also the object returned in the extras.
            DeviceChannelRegistry.getInstance().putDevice(info);

            MSmartErrorMessage result = new MSmartErrorMessage(0);
            Bundle resultBundle = new Bundle();
            resultBundle.putSerializable("device", info);
            result.setExtras(resultBundle);
            return result;
        }
        else {
            MSmartErrorMessage error = ErrorMapper.map(jsonResponse.getResponse());
            Logger.error(tag, "Active device by SN failed: " + error.toString());
            ErrorEventFactory.getInstance();
            final ErrorInfo errorEvent = ErrorEventFactory.createError(4,
                    error);
            BackgroundTaskManager.getInstance().submit(errorEvent);
            return error;
        }
    }

    /**
     * Refreshes only the device list, as the last stage of syncDataAfterLogin does. After a
     * successful reply it first deletes every user-device row through userDeviceStore, bound or
     * not. A failed request leaves local rows untouched and returns the mapped error after
     * submitting an error event. It is package-private, so it is called only from within this
     * package.
     */
    synchronized MSmartErrorMessage syncUserDeviceList() {
        Logger.info("Sync data after login success!");
        long startTimeStamp = System.currentTimeMillis();
        Logger.info("Begin request data");
        final ApiCall userDeviceListRequest = apiClient.listUserAppliances();
        final ApiResponse deviceListResponse = userDeviceListRequest.execute(null);
        if (deviceListResponse.getResponse().isSuccess()) {
            Logger.info("Sync user device list success!");
            ApplianceListResult deviceListResult = (ApplianceListResult) deviceListResponse.getResponse().data;

            List<ApplianceListResult.ApplianceInfo> deviceInfoList = deviceListResult.list;
            // The wipe happens only after a successful reply, so user rows for devices no longer
            // listed are dropped; device table rows are not deleted here.
            userDeviceStore.deleteAll();

            if (deviceInfoList != null && !deviceInfoList.isEmpty()) {
                String appKey = AppConfig.getInstance().appKey;
                for (final ApplianceListResult.ApplianceInfo deviceInfo : deviceInfoList) {
                    // Entries are handled as in syncDataAfterLogin: userType 2 is skipped, the SN
                    // is decrypted, the LAN flag is kept from a cached row, the role follows the
                    // owner id, and the registry and DeviceManager are updated.
                    if ("2".equals(deviceInfo.userType)) {
                        continue;
                    }
                    final String derivedSn = CryptoUtils.decrypt(deviceInfo.sn, appKey);
                    Device newDevice = new Device();
                    newDevice.deviceSn = derivedSn;
                    newDevice.deviceId = deviceInfo.id;
                    newDevice.wanOnline = "1".equals(deviceInfo.onlineStatus);

                    newDevice.setDeviceType(deviceInfo.type);
                    newDevice.deviceSubtype = deviceInfo.modelNumber;
                    newDevice.deviceName = deviceInfo.name;
                    newDevice.description = deviceInfo.des;
                    newDevice.protocolVersion = deviceInfo.wifiVersion;
                    newDevice.lanOnline = false;
                    newDevice.protocolVersion = "0";
                    final Device cachedDevice = DeviceTable.findBySn(derivedSn);
                    if (cachedDevice == null) {
                        DeviceTable.insertDevice(newDevice);
                    }
                    else {
                        newDevice.lanOnline = cachedDevice.lanOnline;
                        DeviceTable.updateDevice(newDevice);
                    }

                    final UserDevice userDevice = new UserDevice();
                    userDevice.userId = AppConfig.getInstance().userId;
                    userDevice.deviceSn = derivedSn;
                    userDevice.deviceName = deviceInfo.name;
                    userDevice.bound = true;
                    userDevice.roleId = AppConfig.getInstance().userId.equals(deviceInfo.userId) ? "1003" : "1004";
                    UserDevice cachedUserDevice = UserDeviceDao.queryDeviceByKey(derivedSn, 
                            AppConfig.getInstance().userId);
                    if (cachedUserDevice == null) {
                        UserDeviceDao.insertDevice(userDevice);
                    }
                    else {
                        UserDeviceDao.updateDevice(userDevice);
                    }
                    DeviceChannelRegistry.getInstance().putDevice(newDevice);
                    DeviceManager.getInstance().setDeviceIdAsync(newDevice.deviceId, newDevice.deviceSn);
                }
                deviceInfoList.clear();
            }

            Logger.info("Sync data after login coast time: " + (System.currentTimeMillis() - startTimeStamp));
            return null;
        }
        else {
            // A failure here returns before the wipe, so existing user-device rows stay as they
            // were.
            Logger.info("Sync user device list failed: " + deviceListResponse.getResponse().toString());
            MSmartErrorMessage error = ErrorMapper.map(deviceListResponse.getResponse());
            ErrorEventFactory.getInstance();
            final ErrorInfo errorEvent = ErrorEventFactory.createError(4, error);
            BackgroundTaskManager.getInstance().submit(errorEvent);
            return error;
        }
    }
}
