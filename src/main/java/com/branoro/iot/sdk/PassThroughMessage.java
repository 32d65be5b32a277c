package com.branoro.iot.sdk;

/**
 * Push "pro2base/msg/push": content is handed to the app unchanged. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class PassThroughMessage extends BaseMessage {
    /**
     * Handed on unchanged; null when JsonParser does not fill it.
     */
    public String content;
}
