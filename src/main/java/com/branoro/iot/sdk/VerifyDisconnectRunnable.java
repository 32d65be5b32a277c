/*
 * Posted to the work handler after the socket dropped during secret verification; it hands the
 * 15620 error to the verifier's propagateError.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifyDisconnectRunnable implements Runnable {
    final VerifySecretCallback owner;
    final MSmartErrorMessage error;

    VerifyDisconnectRunnable(VerifySecretCallback owner, MSmartErrorMessage error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.listener.propagateError(this.error);
    }
}
