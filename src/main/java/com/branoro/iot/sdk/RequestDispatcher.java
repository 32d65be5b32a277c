package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends an {@link HttpRequest} with HttpURLConnection and parses the reply with the call's
 * {@link JsonResponseBase}.
 * <ul>
 * <li>Without a callback the call runs on the calling thread and the returned ApiResponse is
 * complete. With a callback it runs on the executor, the method returns at once, and the callback
 * gets onSuccess or onFailure on the main thread.</li>
 * <li>GET puts the params in the query. POST sends them form-encoded (UTF-8), or as
 * multipart/form-data when the request has file params. A null value is sent as "null", as it is
 * signed.</li>
 * <li>The address is baseUrl + url; the scheme comes from AppConfig.baseUrl. A secure
 * (encrypted) call over https uses the socket factory and host name check of the
 * {@link SecureSocketFactoryBase} when it gives a factory (a pinned certificate); when it gives
 * none, the JVM's default trust and host name check apply (javax.net.ssl.trustStore). No payload
 * encryption is done here.</li>
 * <li>HTTP 200: the body is parsed; the Response takes the parser's errorCode and msg. Anything
 * else fails with a {@link Response#failure} kind.</li>
 * </ul>
 */
public final class RequestDispatcher {
    /**
     * The read timeout applies to each blocking read, not to the whole response.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private final ExecutorService executor;
    private final SecureSocketFactoryBase secureFactory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The factory is made on the first secure call, once; null keeps the JVM's default trust.
     */
    private SSLSocketFactory pinnedSocketFactory;
    /**
     * A separate flag keeps a null factory from being requested again on every call; both fields
     * are guarded by the synchronized getter.
     */
    private boolean pinnedFactoryLoaded;

    public RequestDispatcher(ExecutorService executor, SecureSocketFactoryBase secureFactory) {
        this.executor = executor;
        this.secureFactory = secureFactory;
    }

    /**
     * The encrypted POST: the same as {@code dispatch(request, parser, callback, true)} with the
     * method POST when none is set.
     */
    public <T> ApiResponse<T> dispatch(HttpRequest request, JsonResponseBase<T> parser, ApiCallback<T> callback) {
        return dispatch(request, parser, callback, true);
    }

    public <T> ApiResponse<T> dispatch(final HttpRequest request, final JsonResponseBase<T> parser,
                                       final ApiCallback<T> callback, final boolean secure) {
        // With a callback, response is set later on the executor thread, so read the result in the
        // callback, not from the returned object.
        final ApiResponse<T> apiResponse = new ApiResponse<>();
        if (callback == null) {
            apiResponse.response = perform(request, parser, secure);
            return apiResponse;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Response<T> response = perform(request, parser, secure);
                apiResponse.response = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response);
                        }
                    }
                });
            }
        });
        return apiResponse;
    }

    private <T> Response<T> perform(HttpRequest request, JsonResponseBase<T> parser, boolean secure) {
        Response<T> response = new Response<>();
        // A null method means the encrypted POST.
        String method = request.method == null ? "POST" : request.method;
        HttpURLConnection connection = null;
        try {
            String address = request.baseUrl + request.url;
            // GET never sends file params; only the text params go into the query.
            boolean multipart = !request.fileParams.isEmpty() && !"GET".equals(method);
            // Encoded once and used either as the GET query or as the form-encoded POST body.
            String query = encodeParams(request.params);
            if ("GET".equals(method) && query.length() > 0) {
                address = address + "?" + query;
            }
            Logger.debug("Http " + method + " " + address);
            connection = (HttpURLConnection) new URL(address).openConnection();
            // The secure flag only matters over https; a plain http connection gets no TLS
            // settings.
            if (secure && connection instanceof HttpsURLConnection) {
                SSLSocketFactory factory = getPinnedSocketFactory();
                // The host name verifier is set only together with the pinned factory; otherwise
                // the default host name check applies.
                if (factory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(secureFactory);
                }
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (!"GET".equals(method)) {
                connection.setDoOutput(true);
                byte[] body;
                if (multipart) {
                    String boundary = "----MSmartBoundary" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = buildMultipart(request, boundary);
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = query.getBytes("UTF-8");
                }
                // The body is fully built in memory first, so its exact length is known and sent
                // as Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            response.httpStatus = connection.getResponseCode();
            // For a status of 400 or above, getInputStream throws, so the error stream is read. It
            // can be null, and then body stays null.
            InputStream in = response.httpStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.body = in == null ? null : readText(in);
            // The body is read before this check so a failed response still carries the server's
            // text. Any status other than 200, including other 2xx codes, fails.
            if (response.httpStatus != 200) {
                response.failure = MSmartErrorCode.CODE_HTTP_ERROR;
                response.msg = "Http status " + response.httpStatus;
                return response;
            }
            try {
                response.data = parser.parse(response.body);
                // Read from the parser right after parse, which is why every call needs its own
                // parser instance.
                response.code = parser.errorCode;
                response.msg = parser.msg;
            } catch (Exception e) {
                Logger.error("Parse http response failed: " + e.getMessage());
                response.failure = MSmartErrorCode.CODE_HTTP_RESOLVER_FAILED;
                response.msg = e.getMessage();
                response.error = e;
            }
        } catch (SocketTimeoutException e) {
            Logger.error("Http request timeout: " + e.getMessage());
            response.failure = MSmartErrorCode.CODE_HTTP_TIMEOUT;
            response.msg = e.getMessage();
            response.error = e;
        } catch (IOException | RuntimeException e) {
            Logger.error("Http request failed: " + e);
            response.failure = MSmartErrorCode.CODE_HTTP_FAILED;
            response.msg = e.getMessage();
            response.error = e;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a status other than 200.
                connection.disconnect();
            }
        }
        return response;
    }

    private synchronized SSLSocketFactory getPinnedSocketFactory() {
        if (!pinnedFactoryLoaded) {
            // Set before the call, so a factory that throws is tried only once for the life of
            // this dispatcher.
            pinnedFactoryLoaded = true;
            try {
                // A null return also leaves the default trust in place; only a RuntimeException is
                // caught here.
                pinnedSocketFactory = secureFactory.createSocketFactory();
            } catch (RuntimeException e) {
                Logger.warn("No pinned certificate, using the default trust: " + e);
                pinnedSocketFactory = null;
            }
        }
        return pinnedSocketFactory;
    }

    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Example: params {a=1, b="x y"} give "a=1&b=x+y".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // String.valueOf turns a null key or value into "null", matching the signed string;
            // URLEncoder encodes a space as '+'.
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] buildMultipart(HttpRequest request, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : request.params.entrySet()) {
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            // A null value becomes the text "null" here too, the same as in the form encoding.
            out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> entry : request.fileParams.entrySet()) {
            File file = entry.getValue();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // The whole file is read into memory before the request is sent.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter ends with "--"; without it the multipart body is incomplete.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
