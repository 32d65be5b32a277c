/*
 * Wraps one prepared request and its response parser, signs the request as soon as the call is
 * built, and runs it through a single dispatcher shared by all calls. The constructor folds the
 * HTTP method and the global encrypted flag into a two-bit code. execute later turns that code
 * back into a method name and an encrypted or plain dispatch, hands progress to the callback and
 * returns the dispatcher's result.
 */
package com.branoro.iot.sdk;

/**
 * Represent an API request execution
 *
 */
public final class ApiCall<T> {
    /**
     * Shared by every call; the dispatcher uses it for encrypted (https) calls.
     */
    private static final PinnedSslSocketFactory sslFactory = new PinnedSslSocketFactory();
    private static final RequestDispatcher dispatcher = new RequestDispatcher(ThreadPools.getCachedThreadExecutor(), sslFactory);

    private final HttpRequest request;
    private final JsonResponseBase<T> responseParser;

    /**
     * Bit 0 is set for any method other than GET and bit 1 when the config is encrypted; for
     * example POST with encryption gives 0b11 and plain GET gives 0b0.
     */
    private byte methodCode;


    public ApiCall(HttpRequest request, JsonResponseBase<T> responseParser, String httpMethod) {
        this(request, responseParser, httpMethod, /*useSsl*/(byte) 0);

    }

    private ApiCall(HttpRequest request, JsonResponseBase<T> responseParser, String httpMethod, byte useSsl) {
        this.request = request;
        this.responseParser = responseParser;

        if ("GET".equalsIgnoreCase(httpMethod)) {
            this.methodCode = AppConfig.getInstance().encrypted ? (byte) 0b10 : (byte) 0b0;
        } else {
            this.methodCode = AppConfig.getInstance().encrypted ? (byte) 0b11 : (byte) 0b1;
        }

        // Signing reads the request's parameters at this point, so every parameter must be added
        // before the call is constructed.
        ApiRequestBuilder.signRequest(this.request, AppConfig.getInstance().appKey);
    }

    /**
     * Execute the call and pass its progress to callback
     *
     * @param callback The listener of this call progress
     */
    public final ApiResponse<T> execute(ApiCallback<T> callback) {
        switch (methodCode) {
            case 0b0:
                request.method = "GET";
                return dispatcher.dispatch(request, responseParser, callback, false);
            case 0b1:
                request.method = "POST";
                return dispatcher.dispatch(request, responseParser, callback, false);
            case 0b10: {
                request.method = "GET";
                return dispatcher.dispatch(request, responseParser, callback, true);
            }
            case 0b11:
                return dispatcher.dispatch(request, responseParser, callback);
            default:
                throw new IllegalArgumentException("Http method not support");
        }
    }
}
