/*
 * Carries a secret-verification failure that has no specific sub-code and passes it to the
 * verifier's propagateError on the work handler.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifyFailedRunnable implements Runnable {
    final VerifySecretCallback owner;
    final MSmartErrorMessage error;

    VerifyFailedRunnable(VerifySecretCallback owner, MSmartErrorMessage error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.listener.propagateError(this.error);
    }
}
