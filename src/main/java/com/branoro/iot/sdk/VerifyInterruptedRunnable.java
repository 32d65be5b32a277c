/*
 * Delivers the 15617 error, raised when the verification request is interrupted, to the verifier's
 * propagateError on the work handler thread.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifyInterruptedRunnable implements Runnable {
    final VerifySecretCallback owner;
    final MSmartErrorMessage error;

    VerifyInterruptedRunnable(VerifySecretCallback owner, MSmartErrorMessage error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.listener.propagateError(this.error);
    }
}
