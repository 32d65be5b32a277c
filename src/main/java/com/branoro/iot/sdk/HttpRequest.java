package com.branoro.iot.sdk;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cloud request as ApiRequestBuilder assembles it and RequestDispatcher sends it.
 * <p>
 * The address is split in two: {@link #baseUrl} (scheme and host, e.g. https://api.iot.example)
 * and {@link #url}, the path (e.g. /v1/user/login). Only the path takes part in the sign, so
 * the full address is baseUrl + url.
 */
public final class HttpRequest {
    /**
     * Scheme and host (and port), from AppConfig.baseUrl.
     */
    public final String baseUrl;
    /**
     * The path, e.g. /v1/user/login. ApiRequestBuilder.signRequest starts the signed string with it.
     */
    public String url;
    /**
     * "GET" or "POST"; left null for an encrypted POST, which the dispatcher sends as POST.
     */
    public String method;
    /**
     * Text parameters in the order they were added. A later value under the same key replaces the
     * earlier one.
     */
    public final Map<String, String> params = new LinkedHashMap<>();
    /**
     * File parts; a request with any is sent as multipart/form-data.
     */
    public final Map<String, File> fileParams = new HashMap<>();

    /**
     * baseUrl is fixed once constructed, while url, method and params can still change before the
     * request is sent.
     */
    public HttpRequest(String baseUrl, String subUrl) {
        this.baseUrl = baseUrl;
        this.url = subUrl;
    }

    public void addParam(String key, String value) {
        // In a LinkedHashMap, a replaced key keeps its first position, so the parameter order
        // stays the same.
        params.put(key, value);
    }

    public void addParams(Map<String, String> values) {
        params.putAll(values);
    }

    @Override
    public String toString() {
        // Only keys are listed; parameter values and file paths never appear in this text.
        return "HttpRequest{" + method + " " + baseUrl + url + ", params=" + params.keySet()
                + ", files=" + fileParams.keySet() + "}";
    }
}
