package com.branoro.iot.sdk;

/**
 * Result of appliance/protocol/lua/get. Nothing reads it, so it declares no fields: any
 * {@code result} object is accepted and ignored.
 */
public class LuaProtocolResponse {
}
