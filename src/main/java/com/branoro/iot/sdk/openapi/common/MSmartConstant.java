package com.branoro.iot.sdk.openapi.common;

/**
 * <p>Package: com.branoro.iot.sdk.openapi.common</p>
 * <p>Description: 常量定义</p>
 */
public interface MSmartConstant {

    /**
     * 常量定义: 性别 - 男
     */
    String GENDER_MALE = "1";

    /**
     * 常量定义: 性别 - 女
     */
    String GENDER_FEMALE = "2";


    /**
     * 常量定义: 配网类型 - AP配网
     */
    int CONFIGURE_TYPE_AP = 0x17D5;

    /**
     * 常量定义: 配网类型 - MSC配网
     */
    int CONFIGURE_TYPE_MSC = 0x17D6;

    /**
     * 常量定义: 配网类型 - AP直连调试配网
     */
    int CONFIGURE_TYPE_ONE_AP = 0x17E4;

    /**
     * 常量定义: 配网类型 - MSC直连调试配网
     */
    int CONFIGURE_TYPE_ONE_MSC = 0x17E5;

    /**
     * 常量定义: 配网类型 - 未知
     */
    int CONFIGURE_TYPE_UNKNOWN = 0x17D8;


    /**
     * 常量定义: 云端OTA升级规则 - 服务端下发升级命令
     */
    String UPDATE_RULE_CMD = "1";

    /**
     * 常量定义: 云端OTA升级规则 - 云端强制升级
     */
    String UPDATE_RULE_FORCE = "2";

}
