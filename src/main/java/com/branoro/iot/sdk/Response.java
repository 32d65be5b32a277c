package com.branoro.iot.sdk;

/**
 * The outcome of one cloud call: the parsed {@code result} of the reply envelope in {@link #data},
 * the envelope's errorCode/msg, the raw body, and, when the exchange itself failed, which kind of
 * transport failure it was.
 */
public final class Response<T> {
    /**
     * The parsed {@code result} object; null for Void calls and on any failure.
     */
    public T data;
    /**
     * The server's errorCode; 0 when the server accepted the call.
     */
    public int code;
    /**
     * The server's msg, or the text of the local failure.
     */
    public String msg;
    /**
     * The raw HTTP body; null when no reply was read.
     */
    public String body;
    /**
     * The HTTP status; 0 when no reply was read.
     */
    public int httpStatus;
    /**
     * 0 when the HTTP exchange and the envelope parse worked. Otherwise the MSmartErrorCode of the
     * failure: 0x2000 CODE_HTTP_FAILED (I/O error), 0x2001 CODE_HTTP_TIMEOUT (connect or read
     * timeout), 0x2002 CODE_HTTP_RESOLVER_FAILED (reply is not a valid envelope), 0x2003
     * CODE_HTTP_ERROR (HTTP status other than 200, see {@link #httpStatus}).
     */
    public int failure;
    /**
     * The exception behind a failure, if any.
     */
    public Throwable error;

    /**
     * Success needs all three: no transport or parse failure, HTTP 200, and errorCode 0. A 200
     * reply with a nonzero errorCode still counts as a failure.
     */
    public boolean isSuccess() {
        return failure == 0 && httpStatus == 200 && code == 0;
    }

    @Override
    public String toString() {
        // Includes the raw body, so the text is as long as the reply.
        return "Response{httpStatus=" + httpStatus + ", failure=" + failure + ", code=" + code
                + ", msg=" + msg + ", body=" + body + "}";
    }
}
