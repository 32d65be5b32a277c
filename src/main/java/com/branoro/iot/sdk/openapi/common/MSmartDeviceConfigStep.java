package com.branoro.iot.sdk.openapi.common;

/**
 * <p>Package: com.branoro.iot.sdk.openapi.common</p>
 * <p>Description: 设备配网步骤</p>
 */
public enum MSmartDeviceConfigStep {

    /**
     * 打开手机WiFi
     */
    ENABLE_WIFI,

    /**
     * 连接路由器
     */
    CONNECT_ROUTER,

    /**
     * 连接设备热点
     */
    CONNECT_DEVICE_AP,

    /**
     * 在设备热点中查找设备
     */
    FIND_DEVICE_IN_AP,

    /**
     * 连接设备
     */
    CONNECT_DEVICE,

    /**
     * 设置设备idp密钥到设备
     */
    SET_SECRET_KEY,

    /**
     * 写入设备ID信息到设备
     */
    WRITE_DEVICE_ID,

    /**
     * ****** 获取设备的基本信息 ********
     */
    GET_DEVICE_BASIC_INFO,

    /**
     * 写入路由器ssid和密碼到設備
     */
    WRITE_WIFI_CONFIGURATION,

    /**
     * 发送切换STA命令到设备
     */
    SWITCH_STA,

    /**
     * 重连路由器
     */
    RECONNECT_ROUTER,

    /**
     * 发送组播信息到路由器
     */
    SEND_MSC_BROADCAST,

    /**
     * 在路由器中查找设备
     */
    FIND_DEVICE_IN_ROUTER,

    /**
     * 在广域网中查找设备
     */
    FIND_DEVICE_IN_WAN,

    /**
     * 激活设备
     */
    ACTIVE_DEVICE
}
