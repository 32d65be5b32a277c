package com.branoro.iot.sdk;

/**
 * 设备接入通知接口
 */
public interface ConfigStateListener extends BaseListener {
}
