package com.branoro.iot.sdk;

/**
 * Receives raw push strings of the form {"message": "type;userId;entity;crc"}.
 */
public interface MessageListener {
    /**
     * Receives the push text exactly as it arrived; splitting the fields is up to the implementer.
     */
    void onMessage(String rawPush);
}
