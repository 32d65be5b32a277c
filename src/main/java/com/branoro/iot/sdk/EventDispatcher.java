package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Routes SDK events. Every event first goes, synchronously on the calling thread, to the registered internal
 * {@link EventHandler}s (they may block, for example on HTTP). Public events are then passed to the app's
 * {@link MSmartEventListener}s on the main thread; the internal codes 0x4001 (add device), 0x4002 (bind device)
 * and 0x4003 (raw push message) never reach the listeners.
 */
public final class EventDispatcher {

    /**
     * These three codes reach the internal handlers only; dispatch never posts them to the
     * listeners.
     */
    private static final int EVENT_ADD_DEVICE = 0x4001;
    private static final int EVENT_BIND_DEVICE = 0x4002;
    private static final int EVENT_PUSH_MESSAGE = 0x4003;

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    /** App listeners; added and removed by MSmartSDK on the main thread while dispatching runs on workers. */
    public final Set<MSmartEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Copy-on-write lets dispatch iterate over a snapshot while register adds handlers from
     * another thread.
     */
    private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so listener callbacks always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Adds an internal handler; a handler registered twice is called once.
     */
    public void register(EventHandler handler) {
        if (handler != null) {
            handlers.addIfAbsent(handler);
        }
    }

    /**
     * Calls every internal handler in registration order, stopping at the first result with an error code,
     * then notifies the app listeners unless the event is internal.
     *
     * @return the first error result, else the first non-null result, else null
     */
    public MSmartErrorMessage dispatch(final MSmartEvent event) {
        MSmartErrorMessage result = null;
        for (EventHandler handler : handlers) {
            // An exception from a handler propagates to the caller of dispatch, and the app
            // listeners are then not notified.
            MSmartErrorMessage handled = handler.handleEvent(event);
            if (handled == null) {
                continue;
            }
            // The first error wins; handlers after it are not called for this event.
            if (handled.getErrorCode() != 0) {
                result = handled;
                break;
            }
            if (result == null) {
                result = handled;
            }
        }

        int code = event.getEventCode();
        if (code != EVENT_ADD_DEVICE && code != EVENT_BIND_DEVICE && code != EVENT_PUSH_MESSAGE) {
            // post is asynchronous, so listeners run after dispatch has returned. The set is read
            // when the Runnable runs, so a listener added before then still gets the event.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MSmartEventListener listener : listeners) {
                        listener.onSDKEventNotify(event);
                    }
                }
            });
        }
        return result;
    }
}
