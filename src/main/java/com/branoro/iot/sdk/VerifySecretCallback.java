/*
 * Turns the outcome of a secret-verification request into the next step of a SecretCodeVerifier. A
 * reply value of 2, or any transport failure, becomes an error under code 15616; any other value
 * continues the chain. Each outcome is posted to the owner's work handler, and nothing is posted
 * once the verifier is cancelled.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class VerifySecretCallback extends ResponseCallback<SecondByteResult> {
    final DeviceConnector.SecretCodeVerifier listener;

    VerifySecretCallback(DeviceConnector.SecretCodeVerifier listener) {
        this.listener = listener;
    }

    // Responsible for processing validation results
    @Override
    protected final void onSuccess(TransportResult<SecondByteResult> transport) {
        if (!this.listener.cancelled) {
            // Value 2 means rejection: it yields error 15616 "Verify secret failed", while any
            // other value, such as 0 or 1, proceeds.
            if (transport.getValue().value == 2) {
                // Validation failed
                Logger.info("Verify secret failed!");
                MSmartErrorMessage error = new MSmartErrorMessage(15616, "Verify secret failed", null);
                this.listener.owner.workHandler.post(new VerifySecretFailedRunnable(this, error));
            } else {
                // Validation succeeded, continue with the next step
                Logger.info("Verify secret success!");
                // Success runs the verifier's parent step on the work handler rather than on the
                // transport's callback thread.
                this.listener.owner.workHandler.post(new VerifySecretSuccessRunnable(this));
            }
        }
    }

    // Processing failure result
    @Override
    protected final void onFailure(int code, String msg) {
        if (!this.listener.cancelled) {
            // Transport codes map to sub-codes: -104 to 15620, -102 to 15618, -103 to 15619 and
            // -100 to 15617; any other code gets only 15616 with the transport message.
            if (-104 == code) {
                Logger.warn("Verify secret failed as socket disconnected,but should still run next step!");
                // The disconnect error uses a fixed message, while the other cases pass the
                // transport's msg through.
                MSmartErrorMessage error = new MSmartErrorMessage(15616, 15620, "Device disconnect!", null);
                this.listener.owner.workHandler.post(new VerifyDisconnectRunnable(this, error));
            } else if (-102 == code) {
                Logger.error("Verify secret timeout");
                MSmartErrorMessage error = new MSmartErrorMessage(15616, 15618, msg, null);
                this.listener.owner.workHandler.post(new VerifyTimeoutRunnable(this, error));
            } else if (-103 == code) {
                Logger.error("Verify secret failed as can not resolve response");
                MSmartErrorMessage error = new MSmartErrorMessage(15616, 15619, msg, null);
                this.listener.owner.workHandler.post(new VerifyResolveErrorRunnable(this, error));
            } else if (-100 == code) {
                Logger.error("Verify secret failed as interrupted");
                MSmartErrorMessage error = new MSmartErrorMessage(15616, 15617, msg, null);
                this.listener.owner.workHandler.post(new VerifyInterruptedRunnable(this, error));
            } else {
                Logger.error("Verify secret failed!");
                MSmartErrorMessage error = new MSmartErrorMessage(15616, msg, null);
                this.listener.owner.workHandler.post(new VerifyFailedRunnable(this, error));
            }
        }
    }
}
