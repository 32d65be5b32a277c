package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

/**
 * Internal receiver of SDK events, registered with {@link EventDispatcher#register(EventHandler)}.
 * Called synchronously on the dispatching thread.
 */
public interface EventHandler {

    /**
     * @return null when the event is not handled here, otherwise the result (errorCode 0 on success)
     */
    MSmartErrorMessage handleEvent(MSmartEvent event);
}
