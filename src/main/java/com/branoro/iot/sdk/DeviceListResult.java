/*
 * Serializable response model holding a list of DeviceSn entries; each entry carries one string,
 * and DeviceSn is a non-static inner class.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * 设备列表响应结果
 */
@SuppressWarnings("unused")
public class DeviceListResult implements Serializable {
    public List<DeviceSn> list;

    @SuppressWarnings("unused")
    public final class DeviceSn {
        public String sn;
    }
}
