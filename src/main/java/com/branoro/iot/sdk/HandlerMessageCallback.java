package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * The handler message callback.
 */
final class HandlerMessageCallback implements Handler.Callback {
    /**
     * Routes the handler's messages to the owner's handleMessage, so each task subclass handles
     * its own timeout codes.
     */
    final HandlerTask owner;

    HandlerMessageCallback(HandlerTask owner) {
        this.owner = owner;
    }

    /**
     * Forwards the message to the owner task.
     *
     * @param message A {@link Message Message} object
     * @return True if no further handling is desired
     */
    @Override
    public final boolean handleMessage(Message message) {
        return owner.handleMessage(message);
    }
}
