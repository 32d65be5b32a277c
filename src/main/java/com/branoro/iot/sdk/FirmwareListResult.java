/*
 * Response model holding a list of FirmwareInfo entries; FirmwareInfo is a non-static inner class
 * whose string fields describe the current and offered firmware.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class FirmwareListResult {
    public List<FirmwareInfo> list;

    @SuppressWarnings("unused")
    public final class FirmwareInfo {
        public String version;
        public String newVersion;
        public String type;
        public String rule;
    }
}
