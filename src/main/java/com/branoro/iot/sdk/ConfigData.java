/*
 * Base input for a configuration run; the Context is transient, so it is lost on serialization and
 * must be set again with setContext.
 */
package com.branoro.iot.sdk;

import android.content.Context;

import java.io.Serializable;

/**
 * 设配配置所需数据
 */
public class ConfigData implements Serializable {

    protected transient Context context;

    /**
     * 设置ConfigData的Context
     *
     * @param context Application的Context对象
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }
}
