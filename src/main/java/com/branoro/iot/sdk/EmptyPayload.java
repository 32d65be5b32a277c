/*
 * A Payload subtype that adds no fields or behavior.
 */
package com.branoro.iot.sdk;

public final class EmptyPayload extends Payload {
}
