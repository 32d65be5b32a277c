/*
 * Base for results that are filled from a packet by parse.
 */
package com.branoro.iot.sdk;

public abstract class ParseResult {
    public abstract ParseResult parse(Packet packet);
}
