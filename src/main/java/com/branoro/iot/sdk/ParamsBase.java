package com.branoro.iot.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value parameters of an analytics record (error, success or login event) queued to BackgroundTaskManager.
 * Null keys or values are not stored.
 */
public class ParamsBase {

    /**
     * ConcurrentHashMap rejects null keys and values, so put filters them out instead of throwing.
     * toString shows the keys in no fixed order.
     */
    protected final Map<String, String> params = new ConcurrentHashMap<>();

    public final void put(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /** Failure detail of a configuration run. */
    public final void setDetail(String detail) {
        put("detail", detail);
    }

    /** Step timing summary of a configuration run. */
    public final void setConfigInfo(String configInfo) {
        put("configInfo", configInfo);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + params;
    }
}
