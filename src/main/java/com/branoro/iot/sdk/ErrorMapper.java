package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Turns a failed cloud {@link Response} into the SDK error message.
 */
public final class ErrorMapper {

    private ErrorMapper() {
    }

    /**
     * A transport failure keeps its code (0x2000-0x2003; for 0x2003 the HTTP status is the sub code). A reply
     * whose errorCode is not 0 becomes CODE_HTTP_SERVER_CODE with the server errorCode as sub code.
     *
     * @return null when the response is a success
     */
    public static MSmartErrorMessage map(Response<?> response) {
        if (response.failure != 0) {
            // Only CODE_HTTP_ERROR carries the HTTP status as its sub code; the other transport
            // failures, such as a timeout, get 0.
            int subCode = response.failure == MSmartErrorCode.CODE_HTTP_ERROR ? response.httpStatus : 0;
            return new MSmartErrorMessage(response.failure, subCode, response.msg, null);
        }
        // Checked after failure, so a transport failure always wins over a parsed errorCode.
        if (response.code != 0) {
            return new MSmartErrorMessage(MSmartErrorCode.CODE_HTTP_SERVER_CODE, response.code, response.msg, null);
        }
        // With both failure and code at 0, a status other than 200 still counts as an error.
        if (response.httpStatus != 200) {
            return new MSmartErrorMessage(MSmartErrorCode.CODE_HTTP_ERROR, response.httpStatus, response.msg, null);
        }
        return null;
    }
}
