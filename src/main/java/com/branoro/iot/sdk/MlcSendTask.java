/*
 * Listener of the multicast send run: on cancellation it runs the base handling, then logs an
 * error.
 */
package com.branoro.iot.sdk;

final class MlcSendTask extends TaskCallback<Integer, Void> {
    final MulticastSender owner;

    MlcSendTask(MulticastSender owner) {
        this.owner = owner;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        Logger.error(MulticastSender.LOG_TAG, " send mlc packet task is cancelled! ");
    }
}
