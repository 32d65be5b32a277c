/*
 * Parses a server JSON reply made of errorCode plus either result or msg. It records errorCode and
 * msg on the instance and maps the result object of a zero-code reply into the requested class
 * through JsonParser.
 */
package com.branoro.iot.sdk;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResultParser<Result> extends JsonResponseBase<Result> {
    public JsonResultParser(Class<Result> resultClass) {
        super(resultClass);
    }

    @Override
    protected final Result parse(String response) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // A reply without errorCode throws before any field is set.
        if (!jsonObject.has("errorCode")) {
            throw new JSONException("Server response illegal,errorCode not found");
        } else {
            this.errorCode = jsonObject.getInt("errorCode");
            if (this.errorCode == 0) {
                // A null or Void result class means success carries no body, so null is returned
                // without requiring a result key.
                if (this.resultClass != null && !this.resultClass.equals(Void.class)) {
                    if (!jsonObject.has("result")) {
                        throw new JSONException("Server response illegal,result not found");
                    } else {
                        JSONObject data = jsonObject.getJSONObject("result");
                        return (Result) JsonParser.parseJson(data, this.resultClass, null);
                    }
                } else {
                    return null;
                }
            } else if (!jsonObject.has("msg")) {
                throw new JSONException("Server response illegal,msg not found");
            } else {
                // For a nonzero code, the message is stored and null is returned; e.g.
                // {"errorCode":3,"msg":"x"} leaves errorCode 3, msg "x" and isSuccess false.
                this.msg = jsonObject.getString("msg");
                return null;
            }
        }
    }

    @Override
    public final boolean isSuccess() {
        return this.errorCode == 0;
    }
}
