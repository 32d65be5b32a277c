/*
 * Holds an event's code, message and optional extras. The two-argument constructor passes null
 * extras to the three-argument one. After construction the message has no setter, while the extras
 * can be replaced.
 */
package com.branoro.iot.sdk.openapi.event;

import android.os.Bundle;

/**
 * An SDK event: a code (see MSmartEventCode, plus the internal codes 0x4001-0x4003), a message and optional extra data.
 */
public class MSmartEvent {

    /**
     * Public and not final, so code holding an event can change the code directly, bypassing
     * getEventCode.
     */
    public int eventCode;
    private String eventMessage;
    private Bundle extraData;

    public MSmartEvent(int eventCode, String eventMessage) {
        this(eventCode, eventMessage, null);
    }

    public MSmartEvent(int eventCode, String eventMessage, Bundle extraData) {
        this.eventCode = eventCode;
        this.eventMessage = eventMessage;
        this.extraData = extraData;
    }

    public int getEventCode() {
        return eventCode;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public Bundle getExtraData() {
        return extraData;
    }

    public void setExtraData(Bundle extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "MSmartEvent{eventCode=" + eventCode + ", eventMessage='" + eventMessage + "', extraData=" + extraData + "}";
    }
}
