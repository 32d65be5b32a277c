/*
 * Turns server push messages into local bookkeeping and events for the app. registerResolvers
 * pairs each push type string with a message class, and dispatch picks a branch by the same
 * strings, compared ignoring case, then casts the message to that class. Most branches look the
 * device up in the in-memory DeviceChannelRegistry first and fall back to DeviceTable. They update
 * DeviceTable, UserDeviceDao and the registry as needed, then build a Bundle and send an
 * MSmartEvent with a numeric code through EventDispatcher. Status reports are decrypted and parsed
 * in handleStatusReport, which stores the payload on a pool thread and sends the event at once.
 * Several branches read or clear the current login held in AppConfig.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

public final class PushMessageHandler extends PushMessageDispatcher {
    private static final String TAG = "MSmartEventHandler";

    private DeviceTable deviceDao = DatabaseManager.getInstance().getDeviceTable();
    private UserDeviceDao shareDao = DatabaseManager.getInstance().getUserDeviceDao();

    /**
     * Each key is matched against a string tested in dispatch, and that branch casts to the class
     * given here, so a key, its class and its branch must be changed together.
     */
    @Override
    protected final void registerResolvers() {
        resolvers.put("user/login", UserLoginMessage.class);
        resolvers.put("appliance/online/status/on", ApplianceOnlineMessage.class);
        resolvers.put("appliance/online/status/off", ApplianceOfflineMessage.class);
        resolvers.put("appliance/status/report", ApplianceStatusReportMessage.class);
        // Both the status report and the vital data report map to the same class and are handled
        // by handleStatusReport.
        resolvers.put("appliance/vital/data/report", ApplianceStatusReportMessage.class);
        resolvers.put("appliance/active", ApplianceActiveMessage.class);
        resolvers.put("pro2base/msg/push", PassThroughMessage.class);
        resolvers.put("appliance/user/share/send", ShareSendMessage.class);
        resolvers.put("appliance/user/share/response", ShareResponseMessage.class);
        resolvers.put("appliance/user/ask/share", AskShareMessage.class);
        resolvers.put("appliance/user/ask/share/response", AskShareResponseMessage.class);
        resolvers.put("appliance/user/share/cancel", ShareCancelMessage.class);
        resolvers.put("appliance/owner/delete", OwnerDeleteMessage.class);
        resolvers.put("gas/alarm/push", GasAlarmMessage.class);
        resolvers.put("device/update/request", OtaUpdateRequestMessage.class);
        resolvers.put("device/update/feedback", OtaUpdateFeedbackMessage.class);
        resolvers.put("appliance/status/change/push", StatusChangeMessage.class);
        resolvers.put("appliance/owner/add", OwnerAddMessage.class);
    }


    /**
     * Returns false only in these cases: an unknown type; a status report whose device is missing
     * or whose packet fails to parse; and gas-alarm, OTA and status-change pushes whose device is
     * not found. Every other branch returns true, even when it only logs a missing device.
     */
    @Override
    protected final boolean dispatch(BaseMessage message) {
        String messageType = message.getMessageType();

        if ("appliance/active".equalsIgnoreCase(messageType)) {
            // 设备重新激活
            ApplianceActiveMessage msg = (ApplianceActiveMessage) message;

            // Lookup order used by most device branches: the live registry entry by appliance ID
            // first, then the stored row with the same ID.
            Device device = DeviceChannelRegistry.getInstance().getDeviceById(msg.applianceId);
            if (device == null) {
                device = DeviceTable.findById(msg.applianceId);
            }
            // Acts only when three conditions hold: a device is found; the old account is
            // non-empty, where TextUtils.isEmpty treats null as empty; and the old and new owner
            // IDs differ ignoring case. For example, old "A1" and new "a1" count as the same owner
            // and lead to the warning branch.
            if (device != null && !TextUtils.isEmpty(msg.oldUserAccount)
                    && !msg.oldUserId.equalsIgnoreCase(msg.newUserId)) {

                // 移除用户原来的关系
                UserDevice userDevice = UserDeviceDao.queryDeviceByKey(device.deviceSn, AppConfig.getInstance().userId);
                // The relation removed belongs to the currently logged-in user, looked up by
                // serial number, not to oldUserId.
                if (userDevice != null) {
                    UserDeviceDao.deleteDevice(userDevice);
                }

                // 移除设备注册信息
                DeviceChannelRegistry.getInstance().removeDevice(device.deviceSn);

                // 调用通知
                Bundle data = new Bundle();
                data.putString("deviceID", device.deviceId);
                data.putString("deviceSN", device.deviceSn);
                data.putString("oldOwnerAccount", msg.oldUserAccount);
                data.putString("oldOwnerID", msg.oldUserId);
                data.putString("newOwnerAccount", msg.newUserAccount);
                data.putString("newOwnerID", msg.newUserId);
                data.putString("tips", msg.tips);
                // Event 4102 is dispatched only after the local relation and the registry entry
                // have been removed.
                MSmartEvent event = new MSmartEvent(4102, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                // Logged whenever any of the three conditions above fails, including when a device
                // was found but the owner IDs match.
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
        } else if("appliance/online/status/on".equalsIgnoreCase(messageType)){
            // 设备上线
            ApplianceOnlineMessage onlineMessage = (ApplianceOnlineMessage) message;

            Device device = DeviceChannelRegistry.getInstance().getDeviceById(onlineMessage.applianceId);
            if (device == null) {
                device = DeviceTable.findById(onlineMessage.applianceId);
            }
            if (device != null) {
                // 更新设备状态
                boolean onlineStatusChanged = device.lanOnline || device.wanOnline;
                device.wanOnline = true;
                DeviceTable.updateDevice(device);

                // Set to true here and back to false in the offline branch; the flag is keyed by
                // serial number, not by appliance ID.
                DeviceChannelRegistry.getInstance().setDeviceEventSuppressed(device.deviceSn, true);

                // 调用回调
                if (!onlineStatusChanged) {
                    Bundle data = new Bundle();
                    data.putString("deviceID", device.deviceId);
                    data.putString("deviceSN", device.deviceSn);
                    data.putBoolean("isOnline", true);
                    data.putString("tips", onlineMessage.tips);
                    // Code 4101 is shared with the offline branch; the isOnline boolean in the
                    // Bundle is what tells the two apart.
                    MSmartEvent event = new MSmartEvent(4101, onlineMessage.tips, data);
                    EventDispatcher.getInstance().dispatch(event);
                }
            } else {
                Logger.w(TAG,
                        "Device " + onlineMessage.applianceId + " not exists local!");
            }
        } else if("appliance/online/status/off".equalsIgnoreCase(messageType)){
            // 设备下线
            ApplianceOfflineMessage offlineMessage = (ApplianceOfflineMessage) message;

            Device device = DeviceChannelRegistry.getInstance().getDeviceById(offlineMessage.applianceId);
            if (device == null) {
                device = DeviceTable.findById(offlineMessage.applianceId);
            }
            if (device != null) {
                // 更新设备状态
                device.wanOnline = false;
                DeviceTable.updateDevice(device);

                DeviceChannelRegistry.getInstance().setDeviceEventSuppressed(device.deviceSn, false);

                // 调用回调
                if (!device.lanOnline) {
                    // Reached only when the LAN flag is also false. A device still reachable on
                    // the LAN gets no offline event, even though its WAN flag and stored row were
                    // already cleared.
                    Bundle data = new Bundle();
                    data.putString("deviceID", device.deviceId);
                    data.putString("deviceSN", device.deviceSn);
                    data.putBoolean("isOnline", false);
                    data.putString("tips", offlineMessage.tips);
                    MSmartEvent event = new MSmartEvent(4101, offlineMessage.tips, data);
                    EventDispatcher.getInstance().dispatch(event);
                }
            } else {
                Logger.w(TAG,
                        "Device " + offlineMessage.applianceId + " not exists local!");
            }
        } else if ("appliance/status/report".equalsIgnoreCase(messageType)) {
            // 设备状态上报
            return handleStatusReport((ApplianceStatusReportMessage) message);
        } else if ("appliance/vital/data/report".equalsIgnoreCase(messageType)){
            // 重要信息状态上报
            return handleStatusReport((ApplianceStatusReportMessage) message);
        } else if ("appliance/user/ask/share".equalsIgnoreCase(messageType)) {
            // Only the logged-in user's relation to the serial number is checked. The request is
            // announced when that relation exists; otherwise only a warning is logged and dispatch
            // still returns true.
            AskShareMessage msg = (AskShareMessage) message;

            // 这里只通知，不保存记录到数据库。
            if (null != UserDeviceDao.queryDeviceByKey(msg.sn,
                    AppConfig.getInstance().userId)) {
                // 调用通知
                Bundle data = new Bundle();
                // 发送者
                data.putString("userAccount", msg.loginAccount);
                data.putString("userID", msg.userId);
                // 设备信息
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12291, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
        } else if ("appliance/user/ask/share/response".equalsIgnoreCase(messageType)) {
            AskShareResponseMessage msg = (AskShareResponseMessage) message;
            // Only the exact string "1" counts as acceptance. Any other value, null included,
            // takes the rejection path and sends event 12292 with accept false.
            if ("1".equals(msg.accept)) {
                // 被申请方同意申请，查询设备绑定信息
                ApiResponse result = new ApplianceApi().getBindInfo(msg.applianceId).execute(null);
                if (result.getResponse().isSuccess()) {
                    // The name, description, type, model and online status of a newly built device
                    // come from this server reply, not from the push.
                    BindInfoResponse bindInfo = (BindInfoResponse) result.getResponse().data;
                    //这里查询设备列表
                    Device device = DeviceTable.findBySn(msg.sn);
                    if (device == null) {
                        device = new Device();
                        device.deviceId = msg.applianceId;
                        device.deviceSn = msg.sn;
                        device.deviceName = bindInfo.name;
                        device.description = bindInfo.des;
                        device.protocolVersion = msg.wifiVersion;
                        device.setDeviceType(bindInfo.type);
                        device.deviceSubtype = bindInfo.modelNumber;
                        // Only the string "1" marks the device as WAN-online; LAN status starts
                        // false and the SSID starts empty.
                        device.wanOnline = "1".equals(bindInfo.onlineStatus);
                        device.lanOnline = false;
                        device.deviceSsid = "";

                        DeviceTable.insertDevice(device);
                    }

                    // 这里查询已有设备列表中sn和用户的唯一，
                    if (UserDeviceDao.queryDeviceByKey(msg.sn, AppConfig
                            .getInstance().userId) == null) {
                        // The relation is added for the logged-in user with role string "1004"
                        // only when none exists for this serial number, so a repeated acceptance
                        // skips the insert.
                        UserDevice userDevice = new UserDevice();
                        userDevice.userId = AppConfig.getInstance().userId;
                        userDevice.deviceSn = msg.sn;
                        userDevice.bound = true;
                        userDevice.roleId = "1004";
                        userDevice.deviceName = bindInfo.name;
                        UserDeviceDao.insertDevice(userDevice);
                    }

                    //添加到内存中
                    DeviceChannelRegistry.getInstance().putDevice(device);

                    // 调用通知
                    Bundle dataMessage = new Bundle();
                    // The registry insertion just above runs whether the device was newly built or
                    // loaded from the table. This payload differs from the rejection path only in
                    // accept, and its device fields come from the push rather than from bindInfo.
                    dataMessage.putBoolean("accept", true);
                    // 设备所有者
                    dataMessage.putString("ownerAccount", msg.loginAccount);
                    dataMessage.putString("ownerID", msg.userId);
                    // 设备信息
                    dataMessage.putString("deviceID", msg.applianceId);
                    dataMessage.putString("deviceSN", msg.sn);
                    dataMessage.putString("deviceType", msg.applianceType);
                    dataMessage.putString("deviceSubType", msg.modelNumber);
                    dataMessage.putString("deviceName", msg.applianceName);
                    dataMessage.putString("deviceDes", msg.applianceDes);
                    dataMessage.putString("tips", msg.tips);
                    MSmartEvent event = new MSmartEvent(12292, msg.tips, dataMessage);
                    EventDispatcher.getInstance().dispatch(event);

                } else {
                    Logger.i("Receive confirm share device,but failed: " + result.getResponse().msg);
                }
            } else {
                Bundle data = new Bundle();
                data.putBoolean("accept", false);
                // 设备所有者
                data.putString("ownerAccount", msg.loginAccount);
                data.putString("ownerID", msg.userId);
                // 设备信息
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12292, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);

            }
        } else if ("appliance/user/share/cancel".equalsIgnoreCase(messageType)) {
            // 设备所有者取消分享某个成员
            ShareCancelMessage msg = (ShareCancelMessage) message;

            // Looks up the logged-in user's own relation first. If that relation is missing, or
            // the cancelled userId is the logged-in user (compared ignoring case), nothing changes
            // and only the warning is logged.
            UserDevice userDevice = UserDeviceDao.queryDeviceByKey(msg.sn,
                    AppConfig.getInstance().userId);
            // 设备原先存在，且被取消的不是当前登录账号
            if (userDevice != null && !msg.userId.equalsIgnoreCase(AppConfig.getInstance().userId)) {
                // 当前账号为所有者时删除被取消账号与此设备的关系，否则删除登录账号与此设备的关系
                if ("1003".equals(userDevice.roleId)) {
                    // When the logged-in user's own relation has role "1003", that row is kept and
                    // the cancelled member's row is loaded instead. That lookup can return null;
                    // nothing is deleted then, but event 12293 is still sent.
                    userDevice = UserDeviceDao.queryDeviceByKey(msg.sn, msg.userId);
                }
                if (userDevice != null) {
                    UserDeviceDao.deleteDevice(userDevice);
                }

                Bundle data = new Bundle();
                data.putString("ownerAccount", msg.loginAccount);
                data.putString("ownerID", msg.userId);
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12293, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
        } else if ("appliance/user/share/send".equalsIgnoreCase(messageType)) {
            // 设备所有者分享设备
            ShareSendMessage msg = (ShareSendMessage) message;

            // Event 12289 is sent only when the logged-in user has no relation to this serial
            // number yet. Otherwise the push is dropped without logging, and dispatch returns
            // true.
            if (null == UserDeviceDao.queryDeviceByKey(msg.sn,
                    AppConfig.getInstance().userId)) {
                Bundle data = new Bundle();
                // 享有者
                data.putString("ownerAccount", msg.loginAccount);
                data.putString("ownerID", msg.userId);
                // 设备信息
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12289, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            }
        } else if ("appliance/user/share/response".equalsIgnoreCase(messageType)) {
            // 某个分享用户接受或拒绝设备分享
            ShareResponseMessage msg = (ShareResponseMessage) message;

            // Unlike most branches, the device is looked up only in DeviceTable by serial number,
            // not in the registry by appliance ID.
            Device device = DeviceTable.findBySn(msg.sn);
            if (device != null) {
                Bundle data = new Bundle();
                // Only "1" means accepted. Any other value is a refusal, which still sends event
                // 12290 with accept false.
                if ("1".equals(msg.accept)) {
                    // Acceptance records the responding member (msg.userId), not the logged-in
                    // user, with role "1004" and the stored device name. The insert is skipped
                    // when that member already has a relation.
                    if (null == UserDeviceDao.queryDeviceByKey(device.deviceSn,
                            msg.userId)) {
                        UserDevice userDevice = new UserDevice();
                        userDevice.userId = msg.userId;
                        userDevice.deviceSn = device.deviceSn;
                        userDevice.bound = true;
                        userDevice.roleId = "1004";
                        userDevice.deviceName = device.deviceName;
                        UserDeviceDao.insertDevice(userDevice);
                    }
                    // 接受分享
                    data.putBoolean("accept", true);
                } else {
                    // 拒绝分享
                    data.putBoolean("accept", false);
                }
                data.putString("userAccount", msg.loginAccount);
                data.putString("userID", msg.userId);
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12290, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
        } else if ("pro2base/msg/push".equalsIgnoreCase(messageType)) {
            // 透传消息
            PassThroughMessage msg = (PassThroughMessage) message;
            // Passes the raw content string through unchanged, with empty tips. Status-change
            // pushes reuse code 4103 but carry device ID, serial and tips instead of a content
            // key.
            Bundle data = new Bundle();
            data.putString("content", msg.content);
            MSmartEvent event = new MSmartEvent(4103, "", data);
            EventDispatcher.getInstance().dispatch(event);
        } else if ("user/login".equalsIgnoreCase(messageType)) {
            //账号被迫下线推送
            UserLoginMessage msg = (UserLoginMessage) message;
            //变更登陆状态和登陆的账号
            AppConfig.getInstance().loggedIn = false;
            // All three login fields are cleared before event 4099 is sent, so listeners already
            // see the logged-out state. The user ID read by later branches is then null.
            AppConfig.getInstance().userId = null;
            AppConfig.getInstance().sessionId = null;

            // No Bundle is attached; the event carries only the tips text.
            MSmartEvent event = new MSmartEvent(4099, msg.tips, null);
            EventDispatcher.getInstance().dispatch(event);
        } else if ("appliance/owner/delete".equalsIgnoreCase(messageType)) {
            //设备所有者删除某个分享用户
            OwnerDeleteMessage msg = (OwnerDeleteMessage) message;
            //1,从数据库删除用户与设备之间的关系，
            UserDevice userDevice = UserDeviceDao.queryDeviceByKey(msg.sn,
                    AppConfig.getInstance().userId);
            // Only the logged-in user's relation is affected. When it exists, both the stored
            // relation and the registry entry for its serial number are removed before event 12294
            // is sent.
            if (userDevice != null) {
                UserDeviceDao.deleteDevice(userDevice);
                DeviceChannelRegistry.getInstance().removeDevice(userDevice.deviceSn);
                // 2回掉分享用户被删除
                Bundle data = new Bundle();
                data.putString("ownerAccount", msg.loginAccount);
                data.putString("ownerID", msg.userId);
                data.putString("deviceID", msg.applianceId);
                data.putString("deviceSN", msg.sn);
                data.putString("deviceType", msg.applianceType);
                data.putString("deviceSubType", msg.modelNumber);
                data.putString("deviceName", msg.applianceName);
                data.putString("deviceDes", msg.applianceDes);
                data.putString("tips", msg.tips);
                MSmartEvent event = new MSmartEvent(12294, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
        } else if ("gas/alarm/push".equalsIgnoreCase(messageType)){
            // 家电设备余气告知推送
            GasAlarmMessage msg = (GasAlarmMessage) message;
            Logger.d(TAG, "Handle gas alarm push message!");

            Device device = DeviceChannelRegistry.getInstance().getDeviceById(msg.applianceId);
            if (device == null) {
                device = DeviceTable.findById(msg.applianceId);
            }
            if (device != null) {
                Bundle data = new Bundle();
                data.putString("deviceID", device.deviceId);
                data.putString("deviceSN", device.deviceSn);

                data.putString("tips", msg.tips);

                MSmartEvent event = new MSmartEvent(16391, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
                // A missing device makes dispatch return false here, unlike the reactivation and
                // online branches, which only log.
                return false;
            }

        } else if ("device/update/request".equalsIgnoreCase(messageType)){
            // 设备OTA升级提醒推送
            OtaUpdateRequestMessage msg = (OtaUpdateRequestMessage) message;
            Logger.d(TAG, "Handle OTA update push message!");
            Device device = DeviceChannelRegistry.getInstance().getDeviceById(msg.applianceId);
            if (device == null) {
                device = DeviceTable.findById(msg.applianceId);
            }
            if (device != null) {
                Bundle data = new Bundle();
                data.putString("deviceID", device.deviceId);
                data.putString("deviceSN", device.deviceSn);

                data.putString("otaRule", msg.rule);
                data.putString("tips", msg.tips);

                MSmartEvent event = new MSmartEvent(20482, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
            // Returns whether the device was found, matching the explicit true and false returns
            // of the gas-alarm branch.
            return device != null;

        } else if ("device/update/feedback".equalsIgnoreCase(messageType)){
            // 设备OTA升级结果反馈推送
            OtaUpdateFeedbackMessage msg = (OtaUpdateFeedbackMessage) message;
            Logger.d(TAG, "Handle OTA update result push message!");
            Device device = DeviceChannelRegistry.getInstance().getDeviceById(msg.applianceId);
            if (device == null) {
                device = DeviceTable.findById(msg.applianceId);
            }
            if (device != null) {
                Bundle data = new Bundle();
                data.putString("deviceID", device.deviceId);
                data.putString("deviceSN", device.deviceSn);
                data.putString("otaResult", msg.updateStatus);
                data.putString("tips", msg.tips);

                MSmartEvent event = new MSmartEvent(20483, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
            }
            // Same rule as the OTA request branch: false exactly when neither the registry nor the
            // table holds the appliance ID.
            return device != null;

        } else if ("appliance/status/change/push".equalsIgnoreCase(messageType)) {
            StatusChangeMessage msg = (StatusChangeMessage) message;
            Device device = DeviceChannelRegistry.getInstance().getDeviceById(msg.applianceId);
            if (device == null) {
                device = DeviceTable.findById(msg.applianceId);
            }
            if (device != null) {
                Bundle data = new Bundle();
                data.putString("deviceID", device.deviceId);
                data.putString("deviceSN", device.deviceSn);
                data.putString("tips", msg.tips);

                MSmartEvent event = new MSmartEvent(4103, msg.tips, data);
                EventDispatcher.getInstance().dispatch(event);
            } else {
                Logger.w(TAG,
                        "Device " + msg.applianceId + " not exists local!");
                return false;
            }
        } else if ("appliance/owner/add".equalsIgnoreCase(messageType)) {
            // 有新设备绑定到用户的账号
            OwnerAddMessage msg = (OwnerAddMessage) message;
            // Builds the device entirely from the push. No lookup comes before this insert or the
            // relation insert below, so what happens to an already stored serial number depends on
            // DeviceTable.insertDevice and UserDeviceDao.insertDevice.
            Device device = new Device();
            device.deviceId = msg.applianceId;
            device.deviceSn = msg.sn;
            device.deviceName = msg.applianceName;
            device.description = msg.applianceDes;
            device.protocolVersion = msg.wifiVersion;
            device.setDeviceType(msg.applianceType);
            device.deviceSubtype = msg.modelNumber;
            device.wanOnline = "1".equals(msg.onlineStatus);
            device.lanOnline = false;
            device.deviceSsid = "";
            DeviceTable.insertDevice(device);

            UserDevice userDevice = new UserDevice();
            userDevice.userId = AppConfig.getInstance().userId;
            userDevice.deviceSn = msg.sn;
            userDevice.bound = true;
            // The new relation gets role "1003", the value the share-cancel branch tests; members
            // added through sharing get "1004".
            userDevice.roleId = "1003";
            userDevice.deviceName = msg.applianceName;
            UserDeviceDao.insertDevice(userDevice);

            // The device enters the registry only after both stored rows are written; event 20484
            // then carries the push's device fields.
            DeviceChannelRegistry.getInstance().putDevice(device);

            // 调用通知
            Bundle dataMessage = new Bundle();
            dataMessage.putString("deviceID", msg.applianceId);
            dataMessage.putString("deviceSN", msg.sn);
            dataMessage.putString("deviceType", msg.applianceType);
            dataMessage.putString("deviceSubType", msg.modelNumber);
            dataMessage.putString("deviceName", msg.applianceName);
            dataMessage.putString("deviceDes", msg.applianceDes);
            dataMessage.putString("tips", msg.tips);
            MSmartEvent event = new MSmartEvent(20484, msg.tips, dataMessage);
            EventDispatcher.getInstance().dispatch(event);
        } else {
            // Reached for any type string not tested above. Every type registered in
            // registerResolvers has its own branch, so only unregistered strings end here.
            Logger.w(TAG,
                    "No result class by push type:" + messageType);
            return false;
        }

        // Common success return for branches that do not return early, including those that found
        // no device and only logged a warning.
        return true;
    }


    /**
     * Returns false when the device is unknown locally or the decrypted report does not parse into
     * a packet. Otherwise it queues the payload for storage, sends event 4100 with the payload
     * bytes and returns true.
     */
    private boolean handleStatusReport(ApplianceStatusReportMessage stateReportMsg) {
        Device device = DeviceChannelRegistry.getInstance().getDeviceById(stateReportMsg.applianceId);
        if (device == null) {
            device = DeviceTable.findById(stateReportMsg.applianceId);
        }

        if (device != null) {
            // The decryption key is the message's user ID joined to the app salt as plain strings;
            // for example, user ID "u7" and salt "xy" give "u7xy".
            String secret = stateReportMsg.getMessageUserID() + AppConfig.getInstance().salt;
            String decrypted = CryptoUtils.decrypt(stateReportMsg.msg, secret);

            // 拆分报文
            byte[] buffer = ByteUtils.decodeBytes(decrypted);
            // A null result means the buffer was rejected. The decrypted text is then logged, and
            // the report is dropped before any storage or event.
            Packet packet = Packet.parse(buffer);
            if (null == packet) {
                Logger.w(TAG, "Receive illegal device running state report : " + decrypted);
                return false;
            }

            // Only the packet payload is passed on; the other parsed packet fields are not used.
            byte[] body = packet.payload;

            // 异步存库
            ThreadPools.getCachedThreadExecutor().execute(new DeviceStateUpdateTask(this, device,
                    body));

            // 通知上层
            Bundle data = new Bundle();
            // The registry update runs on a cached pool thread while this event is sent right
            // away. A listener may therefore run before the registry holds the new state.
            data.putString("deviceID", device.deviceId);
            data.putString("deviceSN", device.deviceSn);
            data.putByteArray("data",body);
            MSmartEvent msEvent = new MSmartEvent(4100, "", data);
            EventDispatcher.getInstance().dispatch(msEvent);
        } else {
            Logger.w(TAG,
                    "Device " + stateReportMsg.applianceId + " not exists local!");

            return false;
        }

        return true;
    }


    /**
     * Returns null for every event without inspecting it.
     */
    @Override
    public final MSmartErrorMessage validateEvent(MSmartEvent event) {
        return null;
    }

}
