package com.branoro.iot.sdk;

/**
 * Push "appliance/status/report" and "appliance/vital/data/report": msg is the encrypted,
 * comma-separated packet bytes of the appliance's state report. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class ApplianceStatusReportMessage extends BaseMessage {
    public String applianceId;
    /**
     * Comma-separated byte values, the form ByteUtils.decodeBytes turns back into bytes.
     */
    public String msg;
}
