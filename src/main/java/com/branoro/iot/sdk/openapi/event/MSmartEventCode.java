package com.branoro.iot.sdk.openapi.event;

import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;

/**
 * <p>Package: com.branoro.iot.sdk.openapi.event</p>
 * <p>Description: 事件码定义</p>
 */
public interface MSmartEventCode extends MSmartKeyDefine{

    /**
     * 事件码定义: 登录成功
     */
    int EVENT_CODE_LOGIN_SUCCESS = 0x1001;

    /**
     * 事件码定义: 登出成功
     */
    int EVENT_CODE_LOGOUT_SUCCESS = 0x1002;

    /**
     * 事件码定义: 用户在其他客户端登录
     */
    int EVENT_CODE_USER_MULTIPLE_LOGIN = 0x1003;


    /**
     * 事件码定义: 设备运行状态
     */
    int EVENT_CODE_DEVICE_RUNNING_STATUS_REPORT = 0x1004;


    /**
     * 事件码定义: 设备在线状态变化
     */
    int EVENT_CODE_DEVICE_ONLINE_STATUS_REPORT = 0x1005;


    /**
     * 事件码定义:  设备重新激活
     */
    int EVENT_CODE_DEVICE_REACTIVE = 0x1006;

    /**
     * 事件码定义:  设备激活状态等信息变化
     */
    int EVENT_CODE_DEVICE_STATUS_CHANGE = 0x1007;


    /**
     * 事件码定义:  燃气报警上报码
     */
    int EVENT_CODE_GAS_ALARM_REPORT = 0x4007;


    /**
     * 事件码定义:  发送设备分享请求
     */
    int EVENT_CODE_DEVICE_SHARE_INVITATION = 0x3001;


    /**
     * 事件码定义:  接收设备分享请求
     */
    int EVENT_CODE_DEVICE_SHARE_INVITATION_RESPONSE = 0x3002;


    /**
     * 事件码定义:  接收所有者申请分享
     */
    int EVENT_CODE_DEVICE_SHARE_APPLICATION = 0x3003;


    /**
     * 事件码定义:  获取所有者分享的反馈
     */
    int EVENT_CODE_DEVICE_SHARE_APPLICATION_RESPONSE = 0x3004;


    /**
     * 事件码定义:  设备分享被取消
     */
    int EVENT_CODE_DEVICE_SHARE_CANCELED = 0x3005;


    /**
     * 事件码定义:  设备移除
     */
    int EVENT_CODE_DEVICE_DELETED = 0x3006;

    /**
     * 事件码定义: 设备AP热点直连断开
     */
    int EVENT_CODE_AP_DIRECT_DEVICE_DISCONNECTED = 0x5001;

    /**
     * 事件码定义: 设备版本升级
     */
    int EVENT_CODE_OTA_UPDATE = 0x5002;

    /**
     * 事件码定义: 设备版本升级结果上报
     */
    int EVENT_CODE_OTA_UPDATE_RESULT = 0x5003;

    /**
     * 事件码定义: 设备被添加
     */
    int EVENT_CODE_DEVICE_ADD = 0x5004;


}
