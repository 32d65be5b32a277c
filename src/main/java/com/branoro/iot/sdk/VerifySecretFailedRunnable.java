/*
 * Runs after the device answered verification with value 2 and propagates the resulting 15616
 * error through the secret-code verifier.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifySecretFailedRunnable implements Runnable {
    final VerifySecretCallback owner;
    final MSmartErrorMessage error;

    VerifySecretFailedRunnable(VerifySecretCallback owner, MSmartErrorMessage error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.listener.propagateError(this.error);
    }
}
