/*
 * Empty base class that the payload types here extend.
 */
package com.branoro.iot.sdk;

public abstract class Payload {
}
