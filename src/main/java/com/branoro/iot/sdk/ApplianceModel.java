/*
 * Plain holder for an appliance's id, model number and type, all kept as strings.
 */
package com.branoro.iot.sdk;

public class ApplianceModel {
    public String id; // 设备ID
    public String modelNumber; // 型号
    public String applianceType; // 设备类型
}
