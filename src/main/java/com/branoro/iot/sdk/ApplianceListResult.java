/*
 * Response model for an appliance list request: list holds one ApplianceInfo per appliance, and
 * every field is a string. The constants give the values that onlineStatus and userType are
 * compared against. ONLINE and IS_OWNER share the value "1", while a userType of "2" marks a
 * family member.
 */
package com.branoro.iot.sdk;

import java.util.List;

/**
 * 设备列表请求的响应结果
 */
public class ApplianceListResult {
    /**
     * 在线
     */
    public static final String ONLINE = "1"; // 在线

    /**
     * 家人
     */
    public static final String BIND_STATUS_IS_FAMILY = "2"; // 家人

    /**
     * 管理员
     */
    public static final String IS_OWNER = "1"; // 管理员
    public List<ApplianceInfo> list;

    /**
     * Non-static inner class, so an instance can only be created through an enclosing
     * ApplianceListResult, as JsonParser does for inner types.
     */
    @SuppressWarnings("unused")
    public final class ApplianceInfo {
        /**
         * 设备ID
         */
        public String id;
        /**
         * 名称
         */
        public String name;
        /**
         * 设备类型
         */
        public String type;
        public String sn;
        /**
         * 设备型号
         */
        public String modelNumber;
        /**
         * 设备标识
         */
        public String mark;
        /**
         * 描述
         */
        public String des;
        public String activeStatus;
        /**
         * 设备是否在线，{@link #ONLINE}表示在线
         */
        public String onlineStatus;
        public String userId;
        /**
         * 绑定状态，{@link #BIND_STATUS_IS_FAMILY}表示属于家庭，{@link #IS_OWNER}表示控制权
         */
        public String userType;
        public String wifiVersion;
        public String homegroupId;
        public String homegroupNumber;
        public String homegroupCreateUserId;
    }
}
