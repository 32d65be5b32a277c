/*
 * Holds one shared Boolean flag, enabled, fixed at true.
 */
package com.branoro.iot.sdk;

public final class Defaults {
    public static final Boolean enabled = true;
}
