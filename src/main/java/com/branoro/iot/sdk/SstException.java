/*
 * IOException subtype carrying only a numeric error code and no message, so it can be thrown from
 * methods that declare IOException.
 */
package com.branoro.iot.sdk;

import java.io.IOException;

public final class SstException extends IOException {
    private static final long serialVersionUID = 1;

    public int errorCode;

    public SstException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }
}
