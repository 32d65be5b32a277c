/*
 * String keys naming the fields of key/value payloads, declared as interface constants so any
 * implementing type, such as the event code interface that extends this one, inherits them
 * unqualified. The string value, not the constant name, is what appears in the data, and several
 * differ from their names: KEY_APP_VERSION is "appVNum" and KEY_DEVICE_SECRET_KEY is
 * "secretKeySet", close to but distinct from "isSecretKeySet". The otaRule values "1" and "2"
 * correspond to the UPDATE_RULE_CMD and UPDATE_RULE_FORCE strings in the constant interface, so
 * both sides compare strings, not integers.
 */
package com.branoro.iot.sdk.openapi.common;

/**
 * <p>Package: com.branoro.iot.sdk.openapi.common</p>
 * <p>Description: 公共字段定义</p>
 */
public interface MSmartKeyDefine {

    /**
     * Generic key with no device or user prefix in its constant name, for a payload's main data
     * field.
     */
    String KEY_DATA = "data";

    /**
     * Generic content key, likewise unprefixed; it is a separate string from "data", so the two
     * can sit in the same payload without colliding.
     */
    String KEY_CONTENT = "content";

    /**
     * 设备名称
     */
    String KEY_DEVICE_NAME = "deviceName";

    /**
     * 设备类型
     */
    String KEY_DEVICE_TYPE = "deviceType";

    /**
     * 设备类型名称
     */
    String KEY_DEVICE_TYPE_NAME = "deviceTypeName";

    /**
     * 产品小类
     */
    String KEY_DEVICE_SUB_TYPE = "deviceSubType";

    /**
     * 设备说明
     */
    String KEY_DEVICE_DES = "deviceDes";

    /**
     * 设备SN号
     */
    String KEY_DEVICE_SN = "deviceSN";

    /**
     * SN (New SDK, OTA 用这个)
     */
    String KEY_DEVICE_TSN = "tsn";

    /**
     * 设备ID
     */
    String KEY_DEVICE_ID = "deviceID";

    /**
     * QR Code
     */
    String KEY_QR_CODE = "qrCode";

    /**
     * 时间戳
     */
    String KEY_RANDOM_STR = "randomStr";

    /**
     * 设备IP
     */
    String KEY_DEVICE_IP = "deviceIP";

    /**
     * 设备热点SSID
     */
    String KEY_DEVICE_SSID = "deviceSSID";

    /**
     * 路由器SSID
     */
    String KEY_ROUTER_SSID = "routerSSID";

    /**
     * 设备MAC
     */
    String KEY_DEVICE_MAC = "deviceMAC";

    /**
     * 是否激活
     */
    String KEY_DEVICE_IS_ACTIVATED = "isActivated";

    /**
     * 是否设置密钥
     */
    String KEY_DEVICE_IS_SECRET_SET = "isSecretKeySet";

    /**
     * 是否在线
     */
    String KEY_DEVICE_IS_ONLINE = "isOnline";

    /**
     * 是否被当前账户添加
     */
    String KEY_DEVICE_IS_ADDED = "isAdded";

    /**
     * 密钥
     */
    String KEY_DEVICE_SECRET_KEY = "secretKeySet";

    /**
     * 是否设备拥有者
     */
    String KEY_IS_DEVICE_OWNER = "isDeviceOwner";

    /**
     * 是否接受分享
     */
    String KEY_ACCEPT = "accept";

    /**
     * App版本号
     */
    String KEY_APP_VERSION = "appVNum";

    /**
     * 手机Model
     */
    String KEY_PHONE_MODEL = "phoneModel";

    /**
     * 手机系统版本号
     */
    String KEY_PHONE_SYSTEM_VERSION = "phoneSysVNum";

    /**
     * 账号
     */
    String KEY_USER_ACCOUNT = "userAccount";

    /**
     * 子账户UID
     */
    String KEY_SUB_ACCOUNT = "subAccount";

    /**
     * 年龄
     */
    String KEY_USER_AGE = "userAge";

    /**
     * 地址
     */
    String KEY_USER_ADDRESS = "userAddress";

    /**
     * 邮箱
     */
    String KEY_USER_EMAIL = "userEmail";

    /**
     * 用户名
     */
    String KEY_USER_ID = "userID";

    /**
     * 手机号
     */
    String KEY_USER_MOBILE = "userMobile";

    /**
     * 昵称
     */
    String KEY_USER_NICKNAME = "userNickName";

    /**
     * 家庭电话号码
     */
    String KEY_USER_PHONE = "userPhone";

    /**
     * 用户注册时间
     */
    String KEY_USER_REGISTER_TIME = "userRegisterTime";

    /**
     * 用户性别
     */
    String KEY_USER_SEX = "userSex";

    /**
     * 个性签名
     */
    String KEY_USER_SIGN = "userSignature";

    /**
     * 头像地址
     */
    String KEY_PROFILE_PHOTO = "profilePicUrl";

    /**
     * 第三方昵称
     */
    String KEY_THIRD_NICK_NAME = "thirdNickName";

    /**
     * 原来的ID
     */
    String KEY_OLD_OWNER_ID = "oldOwnerID";

    /**
     * 新的ID
     */
    String KEY_NEW_OWNER_ID = "newOwnerID";

    /**
     * 原拥有者
     */
    String KEY_OLD_OWNER_ACCOUNT = "oldOwnerAccount";

    /**
     * 新拥有者
     */
    String KEY_NEW_OWNER_ACCOUNT = "newOwnerAccount";

    /**
     * Current owner keys; together with the old and new owner ID and account keys above, an owner
     * can be named both by ID and by account, each under its own key.
     */
    String KEY_OWNER_ID = "ownerID";

    String KEY_OWNER_ACCOUNT = "ownerAccount";

    /**
     * The push keys are three separate fields, token, type and content, each under its own "push"
     * prefixed string rather than one combined value.
     */
    String KEY_PUSH_TOKEN = "pushToken";

    String KEY_PUSH_TYPE = "pushType";

    String KEY_PUSH_CONTENT = "pushContent";

    /**
     * OTA outcome key; the OTA keys that follow (type, version, new version, rule) use the same
     * "ota" string prefix.
     */
    String KEY_OTA_RESULT = "otaResult";

    /**
     * Generic tips key, separate from the OTA block that starts below it despite sitting beside
     * it.
     */
    String KEY_TIPS = "tips";

    //OTA升级相关键定义
    //OTA类型(0 - 本地升级;1 - 云端升级)
    String KEY_OTA_TYPE = "otaType";
    //OTA版本(原始值)
    String KEY_OTA_VERSION = "otaVersion";
    //OTA版本(带%的原始值)
    String KEY_OTA_NEW_VERSION = "otaNewVersion";
    //OTA升级规则(1 - 服务端下发指令;2 - 强制升级,无论是否上传了边界,都调用系统升级信息,强制更新)
    String KEY_OTA_RULE = "otaRule";

    //设备配网步骤相关键定义
    //总步骤数
    String KEY_TOTAL_STEP = "totalStep";
    //当前步骤号
    String KEY_CURRENT_STEP = "currentStep";
    //步骤名称
    String KEY_STEP_NAME = "stepName";

    //设备被设置为APP云侧智能场景时，此字段表示是否需要用户接管设备
    String KEY_NEED_USER_OPERATION = "manualOperation";

}
