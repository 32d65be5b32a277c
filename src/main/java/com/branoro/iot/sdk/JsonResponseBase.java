package com.branoro.iot.sdk;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

/**
 * Turns a reply body into the result object. It keeps the errorCode and msg of the last parse, so
 * each call uses its own instance.
 */
public abstract class JsonResponseBase<T> {
    protected final Class<T> resultClass;
    protected int errorCode;
    protected String msg;

    public JsonResponseBase(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    /**
     * Sets errorCode and msg as a side effect; RequestDispatcher reads them from the same instance
     * right after this call.
     */
    protected abstract T parse(String body) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, JSONException;

    public abstract boolean isSuccess();
}
