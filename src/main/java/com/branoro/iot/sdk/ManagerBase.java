package com.branoro.iot.sdk;

/**
 * Marker interface; declares no members.
 */
public interface ManagerBase {
}
