package com.branoro.iot.sdk;

/**
 * Result of appliance/transparent/send.
 */
@SuppressWarnings("unused")
public class TransparentResponse {
    /**
     * The device's reply packet, encoded as the order was and encrypted with the session data key.
     */
    public String reply;
}
