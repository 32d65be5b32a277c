/*
 * Passes a stored error to a secret-code verifier's propagateError when run, so the failure is
 * delivered on whichever thread executes it.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class ErrorRunnable implements Runnable {
    final DeviceConnector.SecretCodeVerifier listener;
    final MSmartErrorMessage error;

    ErrorRunnable(DeviceConnector.SecretCodeVerifier listener, MSmartErrorMessage error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        this.listener.propagateError(this.error);
    }
}
