/*
 * Reports a verification reply that could not be resolved, sub-code 15619, by passing it to the
 * verifier's propagateError on the work handler.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifyResolveErrorRunnable implements Runnable {
    final VerifySecretCallback owner;
    final MSmartErrorMessage error;

    VerifyResolveErrorRunnable(VerifySecretCallback owner, MSmartErrorMessage error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.listener.propagateError(this.error);
    }
}
