/*
 * Message carrying only a tips string on top of BaseMessage.
 */
package com.branoro.iot.sdk;

public class TipsInfo extends BaseMessage {
    public String tips;
}
