package com.branoro.iot.sdk;

import java.util.List;

/**
 * Result of appliance/type/list/get: the names of the device types.
 */
@SuppressWarnings("unused")
public class ApplianceTypeListResponse {
    /**
     * Element type is taken from the List's generic argument by JsonParser.
     */
    public List<ApplianceType> list;

    /**
     * Inner, not static, class, so each instance needs an enclosing ApplianceTypeListResponse to
     * be created.
     */
    @SuppressWarnings("unused")
    public final class ApplianceType {
        /**
         * Device type, e.g. "0xAC".
         */
        public String type;
        public String name;
    }
}
