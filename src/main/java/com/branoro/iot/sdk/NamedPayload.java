/*
 * A Payload that holds a name and a code starting at -1.
 */
package com.branoro.iot.sdk;

public final class NamedPayload extends Payload {
    public String name;
    public byte code = -1;
}
