/*
 * Integer error codes held as interface constants, which Java makes implicitly public, static and
 * final; as compile-time constants their values are copied into each class that reads them, so
 * changing a number needs those callers recompiled. The high hex digits group codes by area:
 * 0x11xx user, 0x12xx device, 0x20xx HTTP, 0x21xx socket sending, and 0x3xxx device network
 * configuration. Inside 0x3xxx the second digit picks the stage, for example 0x32 router, 0x33
 * device hotspot, 0x36 ID writing and 0x3D key verification, while 0x3001 and 0x3002 cover
 * configuration as a whole.
 */
package com.branoro.iot.sdk.openapi.common;

/**
 * <p>Package: com.branoro.iot.sdk.openapi.common</p>
 * <p>Description: 错误码定义</p>
 */
public interface MSmartErrorCode {

    /**
     * Zero is the only success value; every other code in this interface is nonzero, so a result
     * can be tested for success by equality with this constant alone.
     */
    int CODE_SUCCESS = 0x0000;


    //用户相关错误码
    int CODE_REPEAT_CALL = 0x1100;

    /**
     * User errors share the 0x11 prefix, 0x1100 for a repeated call and 0x1101 here, so the prefix
     * alone marks a failure as account related.
     */
    int CODE_USER_NOT_LOGGED = 0x1101;

    //设备相关
    int CODE_DEVICE_NOT_EXIST = 0x1201;
    /**
     * Device codes are not contiguous: 0x1201 and 0x1205 are the only ones in the 0x12 block, and
     * the values between them are not defined in this interface.
     */
    int CODE_DEVICE_TYPE_INVALID = 0x1205;


    //HTTP请求失败
    int CODE_HTTP_FAILED = 0x2000;
    //HTTP请求响应超时
    int CODE_HTTP_TIMEOUT = 0x2001;
    //HTTP请求的参数转化出错
    int CODE_HTTP_RESOLVER_FAILED = 0x2002;
    //HTTP服务端出错
    int CODE_HTTP_ERROR = 0x2003;
    //服务端业务逻辑处理出错
    int CODE_HTTP_SERVER_CODE = 0x2004;

    //SocketClientHelper数据发送失败
    int CODE_SEND_DATA_FAILED = 0x2100;
    //SocketClientHelper数据发送过程中被中断
    int CODE_SEND_DATA_INTERRUPT = 0x2101;
    //SocketClientHelper数据发送超时
    int CODE_SEND_DATA_TIMEOUT = 0x2102;
    //SocketClientHelper数据转化为协议参数解析过程出错
    int CODE_SEND_DATA_RESOLVE_FAILED = 0x2103;
    //SocketClientHelper数据发送过程中设备断开
    int CODE_SEND_DATA_DEVICE_DISCONNECT = 0x2104;
    //SocketClientHelper数据的协议解析结果报错
    int CODE_SEND_DATA_PROTOCOL_RESOLVE_FAILED = 0x2105;
    //SocketClientHelper数据的协议解析非法
    int CODE_SEND_DATA_PROTOCOL_ILLEGAL = 0x2106;


    //配网类型非法
    int CODE_CONFIGURE_TYPE_INVALID = 0x3001;
    //打开WiFi失败
    int CODE_ENABLE_WIFI_FAILED = 0x3100;
    //配网任务正在执行中
    int CODE_CONFIGURE_IS_RUNNING = 0x3002;
    //连接路由器错误
    int CODE_CONNECT_ROUTER_FAILED = 0x3200;
    //连接路由器未使能
    int CODE_CONNECT_ROUTER_WIFI_NOT_ENABLE = 0x3203;
    //连接路由器路由器安全性不支持
    int CODE_CONNECT_ROUTER_SECURITY_UNSUPPORTED = 0x3201;
    //连接路由器密码错误
    int CODE_CONNECT_ROUTER_PWD_WRONG = 0x3202;
    //连接路由器超时
    int CODE_CONNECT_ROUTER_TIMEOUT = 0x3204;

    //连接设备热点错误
    int CODE_CONNECT_AP_FAILED = 0x3300;
    //连接设备热点Wi-Fi未使能
    int CODE_CONNECT_AP_WIFI_NOT_ENABLE = 0x3301;
    //连接设备热点Wi-Fi密码错误
    int CODE_CONNECT_AP_PWD_WRONG = 0x3303;
    /**
     * Suffixes differ between connection stages: here timeout is 0x3302 and wrong password 0x3303,
     * while the router block uses 0x3204 and 0x3202, so match on the constant, not on the low
     * byte. The ID, STA, WiFi config, A0 and secret blocks, by contrast, all use 00 failed, 01
     * interrupted, 02 timeout, 03 conversion error and 04 disconnected.
     */
    int CODE_CONNECT_AP_TIMEOUT = 0x3302;

    //设备热点阶段发现设备超时
    int CODE_FIND_DEVICE_IN_AP_TIMEOUT = 0x3400;

    //连接设备错误
    int CODE_CONNECT_DEVICE_FAILED = 0x3500;
    //连接设备错误(接口调用崩溃等异常)
    int CODE_CONNECT_DEVICE_EXCEPTION = 0x3501;

    //写入ID错误
    int CODE_WRITE_ID_FAILED = 0x3600;
    //写入ID过程被中断
    int CODE_WRITE_ID_INTERRUPT = 0x3601;
    //写入ID超时
    int CODE_WRITE_ID_TIMEOUT = 0x3602;
    //写入ID数据转换出错
    int CODE_WRITE_ID_RESOLVE_FAILED = 0x3603;
    //写入ID过程中设备断开
    int CODE_WRITE_ID_DEVICE_DISCONNECT = 0x3604;

    //写入WiFi配置错误
    int CODE_WRITE_WIFI_CFG_FAILED = 0x3900;
    //写入WiFi配置过程被中断
    int CODE_WRITE_WIFI_CFG_INTERRUPT = 0x3901;
    //写入WiFi配置失败超时
    int CODE_WRITE_WIFI_CFG_TIMEOUT = 0x3902;
    //写入WiFi配置数据转换出错
    int CODE_WRITE_WIFI_CFG_RESOLVE_FAILED = 0x3903;
    //写入WiFi配置过程中设备断开
    int CODE_WRITE_WIFI_CFG_DEVICE_DISCONNECT = 0x3904;

    //切换STA错误
    int CODE_SWITCH_STA_FAILED = 0x3800;
    //切换STA过程被中断
    int CODE_SWITCH_STA_INTERRUPT = 0x3801;
    //切换STA超时
    int CODE_SWITCH_STA_TIMEOUT = 0x3802;
    //切换STA转换出错
    int CODE_SWITCH_STA_RESOLVE_FAILED = 0x3803;
    //切换STA过程中设备断开
    int CODE_SWITCH_STA_DEVICE_DISCONNECT = 0x3804;

    //重连路由器错误
    int CODE_RECONNECT_ROUTER_FAILED = 0x3A00;
    //连接路由器路由器安全性不支持
    int CODE_RECONNECT_ROUTER_SECURITY_UNSUPPORTED = 0x3A01;
    //连接路由器密码错误
    int CODE_RECONNECT_ROUTER_PWD_WRONG = 0x3A02;
    //重连路由器未使能
    int CODE_RECONNECT_ROUTER_WIFI_NOT_ENABLE = 0x3A03;
    //重连路由器超时
    int CODE_RECONNECT_ROUTER_TIMEOUT = 0x3A04;

    //组播信息未发送(未获取到 Wi-Fi SSID & BSSID)
    int CODE_MULTICAST_CONFIGURE_WIFI_INVALID = 0x3C01;
    //组播信息未发送
    int CODE_MULTICAST_CONFIGURE_FAILED = 0x3C00;

    //路由器阶段在未发现设备超时
    int CODE_FIND_DEVICE_IN_ROUTER_TIMEOUT = 0x3B00;

    //A0协议错误
    int CODE_GET_A0_FAILED = 0x3700;
    //A0协议发送被中断
    int CODE_GET_A0_INTERRUPT = 0x3701;
    //A0协议接收超时
    int CODE_GET_A0_TIMEOUT = 0x3702;
    //A0协议解析出错
    int CODE_GET_A0D_RESOLVE_FAILED = 0x3703;
    //A0协议过程中设备断开
    int CODE_GET_A0_DEVICE_DISCONNECT = 0x3704;

    //验证密钥错误
    int CODE_VERIFY_SECRET_FAILED = 0x3D00;
    //验证密钥发送被中断
    int CODE_VERIFY_SECRET_INTERRUPT = 0x3D01;
    //验证密钥接收超时
    int CODE_VERIFY_SECRET_TIMEOUT = 0x3D02;
    //验证密钥解析出错
    int CODE_VERIFY_SECRET_RESOLVE_FAILED = 0x3D03;
    //验证密钥过程中设备断开
    int CODE_VERIFY_SECRET_DEVICE_DISCONNECT = 0x3D04;

}
