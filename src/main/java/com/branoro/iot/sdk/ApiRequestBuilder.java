/*
 * Base for API classes that assemble HTTP requests: it copies identity values from the global
 * config, fills each request with a common set of query parameters, and computes the request
 * signature. Subclasses call buildAppRequest or buildSessionRequest and then add their own
 * parameters. signRequest then computes the signature over the full parameter set. The shared
 * timestamp format is the only static mutable state and is guarded by its own monitor.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestBuilder {
    /**
     * The format is shared and static. SimpleDateFormat is not thread-safe, so it is used only while
     * holding its lock. An example output is 20240131235959.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * These values are read once when the builder is created, so later config changes do not reach
     * them; sessionId, by contrast, is read from the config on every session request.
     */
    protected final AppConfig sdkConfig = AppConfig.getInstance();
    protected final String appId = sdkConfig.appId;
    protected final String appKey = sdkConfig.appKey;
    protected final String source = sdkConfig.source;
    protected final String channelId = sdkConfig.channelId;

    private HttpRequest buildBaseRequest(String apiAction) {
        String baseUrl = sdkConfig.baseUrl;
        // For example an apiPrefix of p and the action appliance/user/bind give
        // /p/appliance/user/bind, which is paired with the base URL in HttpRequest.
        String subUrl = String.format("/%s/%s", sdkConfig.apiPrefix, apiAction);
        HttpRequest request = new HttpRequest(baseUrl, subUrl);
        request.addParam("format", "2");
        synchronized (timestampFormat) {
            request.addParam("stamp", timestampFormat.format(new Date()));
        }
        Locale locale = AppConfig.getInstance().context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Any language code ending in zh is sent as zh_CN and every other one as en_US, so a
        // device set to fr reports en_US.
        if (language.endsWith("zh")) {
            language = "zh_CN";
        } else {
            language = "en_US";
        }

        request.addParam("language", language);
        return request;
    }

    protected final HttpRequest buildAppRequest(String apiAction) {
        HttpRequest request = buildBaseRequest(apiAction);
        request.addParam("appId", appId);
        request.addParam("src", source);
        return request;
    }

    protected final HttpRequest buildSessionRequest(String apiAction) {
        HttpRequest request = buildBaseRequest(apiAction);
        request.addParam("src", source);
        request.addParam("sessionId", sdkConfig.sessionId);
        return request;
    }

    public static HttpRequest signRequest(HttpRequest request, String authKey) {
        StringBuilder sb = new StringBuilder(request.url);

        // No JSON body is ever supplied, so this block never runs
        String srcJson = null;
        Map<String, String> jsonParams = new HashMap<>();
        if (!TextUtils.isEmpty(srcJson)) {
            try {
                JSONObject jsonBody;
                if (!TextUtils.isEmpty(srcJson)) {
                    jsonBody = new JSONObject(srcJson);
                } else {
                    throw new IllegalArgumentException("Json is empty");
                }
                Map<String, Object> jsonObjectParams = ByteUtils.jsonToMap(jsonBody);
                if (jsonObjectParams.size() > 0) {
                    for (String key : jsonObjectParams.keySet()) {
                        Object jsonValue = jsonObjectParams.get(key);
                        if (jsonValue != null) {
                            jsonParams.put(key, jsonValue.toString());
                        }
                    }
                    request.addParams(jsonParams);
                    String joinStr = ByteUtils.join(jsonObjectParams, "&");
                    request.url = request.url + "?" + joinStr;
                }
            } catch (JSONException e) {
                Logger.error("GenerateSign failed : " + e.getMessage());
            }
        }

        // Keys are sorted so the signed text does not depend on map order; for a URL u and params
        // b=2, a=1 the text is ua=1&b=2 followed by the auth key, with the trailing ampersand
        // dropped before the key is appended.
        Object[] keys = request.params.keySet().toArray();
        Arrays.sort(keys);
        for (Object paramKey : keys) {
            String paramValue = String.valueOf(request.params.get(paramKey.toString()));
            sb.append(paramKey).append("=").append(paramValue).append("&");
        }

        String signStr = sb.toString();
        signStr = signStr.substring(0, signStr.length() - 1);
        signStr += authKey;

        // The lowercased digest is added as the sign parameter only after the text is built, so
        // sign itself is not covered by the signature.
        String sign = CryptoUtils.digest(signStr).toLowerCase();

        request.addParam("sign", sign);
        return request;
    }


}
