package com.branoro.iot.sdk.openapi;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

import java.util.List;

/**
 * 用户设备管理类
 */
public interface MSmartUserDeviceManager extends MSmartConstant, MSmartKeyDefine {

    /**
     * 取得用户设备列表，该列表是用户有权操作的所有设备的集合。
     *
     * @param callback 取得用户设备列表回调，非空，类型为List<Bundle>;
     *                 错误码详见公共错误码，也可能抛出设备相关的错误码
     */
    void getAllDeviceList(MSmartDataCallback<List<Bundle>> callback);

    /**
     * 通过二维码获取设备配网类型
     *
     * @param qrCode 二维码内容，非空
     * @return 配网类型
     */
    int getConfigureTypeByQRCode(String qrCode);

    /**
     * 删除指定设备用户，Auth2.0中将用户设备权限细分为Owner/Admin/Ordinary三种，Owner、Admin用户拥有对设备进行用户邀请、删除与查询的权限；Ordinary拥有纯粹的设备控制权限。
     * 管理员可以删除Admin/Ordinary的权限，Owner可以删除任何权限的用户，用户主动删除自己的设备使用权，统一使用本接口。
     *
     * @param userID   需要被删除的设备用户，用户标识
     * @param deviceID 需要被删除设备用户的设备ID，非空
     * @param callback 删除用户回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void deleteDeviceUser(String userID, String deviceID, MSmartCallback callback);

    /**
     * 申请绑定指定设备
     *
     * @param deviceID   需要绑定设备的设备ID，非空
     * @param deviceName 需要添加设备的名字
     * @param callback   绑定设备回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void applyDevice(String deviceID, String deviceName, MSmartCallback callback);

    /**
     * 用户确认绑定申请，Owner或Admin接受Ordinary的用户绑定申请时，调用此接口。
     *
     * @param deviceID    设备ID，非空
     * @param applyUserID 申请用户ID，非空
     * @param accept      是否接受用户的绑定申请，true or false
     * @param callback    用户绑定设备确认回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void confirmDeviceApply(String deviceID, String applyUserID, boolean accept, MSmartCallback callback);

    /**
     * 用户确认绑定邀请，Ordinary接受或拒绝Owner或Admin的用户绑定邀请时，调用此接口。
     *
     * @param deviceID     设备ID，非空
     * @param inviteUserID 邀请用户ID，非空
     * @param accept       是否接受用户的绑定邀请，true or false
     * @param callback     用户绑定设备确认回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void confirmDeviceInvitation(String deviceID, String inviteUserID, boolean accept, MSmartCallback callback);

    /**
     * 更新指定设备信息，修改指定设备的名字，或用户在指定设备上昵称
     *
     * @param deviceID          更新设备的ID，非空
     * @param deviceName        更新设备的用户自定义名字，可以为空
     * @param deviceDescription 更新设备的说明，可以为空
     * @param callback          更新设备信息回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void modifyDeviceInfo(String deviceID, String deviceName, String deviceDescription, MSmartCallback callback);

    /**
     * 查询当前用户主设备
     *
     * @param callback 查询当前用户主设备回调，非空，类型为Bundle；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void queryCurDevice(MSmartDataCallback<Bundle> callback);

    /**
     * 连接当前用户的主设备
     *
     * @param key      需要连接设备的Device Key
     * @param callback 当前设备配置回调，非空，类型为void；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void connectCurDevice(String key, MSmartCallback callback);

    /** ------------------------------------------ 添加设备相关 ------------------------------------------ */

    /**
     * 恢复设备配网，主要用于设备配网中断后的恢复
     */
    void resumeConfigureDevice();

    /**
     * 取消配置设备，用于中断设备配网的操作。
     */
    void stopConfigureDevice();

    /**
     * 同步设备云端的相关信息
     *
     * @param callback 同步设备云端相关信息回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void syncCloudData(MSmartCallback callback);

    /**
     * 查询设备OTA升级状态
     *
     * @param deviceID 需要进行OTA升级的设备ID，非空
     * @param callback 设备OTA状态回调，非空，类型为List<Bundle>；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void queryDeviceOTAState(String deviceID, MSmartDataCallback<List<Bundle>> callback);

    /**
     * 主动开始设备OTA升级
     *
     * @param deviceID 需要进行OTA升级的设备ID，非空
     * @param callback 开始设备OTA升级回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void startDeviceOTA(String deviceID, MSmartCallback callback);

    /**
     * 查询指定设备的OTA版本信息
     *
     * @param deviceID 设备ID
     * @param callback 设备OTA版本信息回调，非空，类型为List<Bundle>；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void queryCurrentDeviceOTAVersion(String deviceID, MSmartDataCallback<List<Bundle>> callback);

    /**
     * 取得指定设备的用户集合
     *
     * @param deviceID 设备ID，非空
     * @param callback 取得设备用户列表回调，非空，类型为List<Bundle>；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void getDeviceUserList(String deviceID, MSmartDataCallback<List<Bundle>> callback);

    /**
     * 取得多个设备的用户集合，批量查询版本
     *
     * @param deviceIDList 设备ID列表，非空
     * @param callback     取得设备用户列表回调，非空，类型为List<Bundle>；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void getDeviceUserList(List<String> deviceIDList, MSmartDataCallback<List<Bundle>> callback);

    /**
     * 根据设备ID获取设备
     *
     * @param deviceID 设备ID
     * @param callback 获取设备回调，非空，类型为Bundle；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void getDeviceByID(String deviceID, MSmartDataCallback<Bundle> callback);

    /** ------------------------------------------ 控制设备相关 ------------------------------------------ */

    /**
     * 直接向指定ID的设备发送设备指令，并获得设备回复（若有）
     *
     * @param deviceID 需要下发设备的设备ID，非空
     * @param request  下行的指令数据，非空
     * @param callback 下发指令回调，非空，类型为byte[]；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void sendDeviceData(String deviceID, byte[] request, MSmartDataCallback<byte[]> callback);

    /**
     * 直接向当前设备发送指令，并获得设备回复（若有）
     *
     * @param request  下行的指令数据，非空
     * @param callback 下发指令回调，非空，类型为byte[]；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void sendDataToDirectDevice(byte[] request, MSmartDataCallback<byte[]> callback);

    /**
     * 扫描局域网设备
     */
    void scanLanDevice(int timeout, MSmartDataCallback<List<DeviceModel>> callback);

    /**
     * 停止扫描局域网设备
     */
    void stopScanLanDevice();

    /** ------------------------------------------ 邀请相关 ------------------------------------------ */

    /**
     * 邀请其他用户使用设备
     *
     * @param account  被邀请用户账号，非空
     * @param deviceID 设备标识
     * @param callback 邀请用户绑定设备回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void inviteDeviceUser(String account, String deviceID, MSmartCallback callback);

    /**
     * 删除指定设备，务必慎重使用
     *
     * @param deviceID 需要删除设备的设备ID，非空
     * @param callback 删除设备回调，非空，类型为空；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void deleteDevice(String deviceID, MSmartCallback callback);

    /**
     * 取得设备类型名称
     *
     * @param deviceType 设备类型，非空
     * @param callback   Model名称回调，非空，类型为Bundle；错误码详见公共错误码，也可能抛出用户及设备相关的错误码
     */
    void getDeviceTypeName(String deviceType, MSmartDataCallback<Bundle> callback);

    /**
     * 开始配网设备
     * @param wifiSSID WiFi网络连接名称
     * @param wifiPassword WiFi网络连接密码
     * @param wifiMode WiFi网络连接加密模式
     * @param configureType 配网类型
     * @param deviceSSID 设备热点SSID
     * @param extras 扩展属性
     * @param callback 设备配网回调
     */
    void startConfigureDevice(String wifiSSID, String wifiPassword, String wifiMode,
                              int configureType, String deviceSSID, Bundle extras,
                              MSmartStepDataCallback<Bundle> callback);

    /**
     * 开始配网设备
     * @param scanResult 扫描Wifi结果
     * @param wifiPassword WiFi网络连接密码
     * @param configureType 配网类型
     * @param deviceSSID   设备热点SSID
     * @param extras       扩展属性
     * @param callback     设备配网回调
     */
    void startConfigureDevice(ScanResult scanResult, String wifiPassword, int configureType, String deviceSSID,
                              Bundle extras, MSmartStepDataCallback<Bundle> callback);

}
