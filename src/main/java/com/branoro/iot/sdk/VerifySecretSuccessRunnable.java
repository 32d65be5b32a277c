/*
 * Continues the connect chain after a successful secret check by running the verifier's parent
 * step.
 */
package com.branoro.iot.sdk;

final class VerifySecretSuccessRunnable implements Runnable {
    final VerifySecretCallback owner;

    VerifySecretSuccessRunnable(VerifySecretCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.runParent();
    }
}
