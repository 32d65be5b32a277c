/*
 * Mutable error record passed to MSmartErrorCallback.onError. The constructors fill the four
 * fields, and each setter assigns one field and returns the same object so that calls can chain.
 * The no-argument constructor leaves both codes at 0 and the message and extras null.
 */
package com.branoro.iot.sdk.openapi.common;

import android.os.Bundle;

/**
 * Error result of an SDK call: an MSmartErrorCode, an optional sub code (for example the server errorCode),
 * a message and optional extras. The setters return this so they can be chained.
 */
public class MSmartErrorMessage {

    private int errorCode;
    private int subErrorCode;
    private String errorMessage;
    private Bundle extras;

    public MSmartErrorMessage() {
    }

    public MSmartErrorMessage(int errorCode) {
        this.errorCode = errorCode;
    }

    public MSmartErrorMessage(int errorCode, String errorMessage, Bundle extras) {
        // Delegates with sub code 0, so new MSmartErrorMessage(5, "x", null) has errorCode 5 and
        // subErrorCode 0.
        this(errorCode, 0, errorMessage, extras);
    }

    public MSmartErrorMessage(int errorCode, int subErrorCode, String errorMessage, Bundle extras) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
        this.extras = extras;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public MSmartErrorMessage setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public MSmartErrorMessage setSubErrorCode(int subErrorCode) {
        this.subErrorCode = subErrorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public MSmartErrorMessage setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    public MSmartErrorMessage setExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    @Override
    public String toString() {
        // With those example values the result is MSmartErrorMessage{errorCode=5, subErrorCode=0,
        // errorMessage='x', extras=null}. A null message prints as null inside the quotes.
        return "MSmartErrorMessage{errorCode=" + errorCode + ", subErrorCode=" + subErrorCode
                + ", errorMessage='" + errorMessage + "', extras=" + extras + "}";
    }
}
