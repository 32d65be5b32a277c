/*
 * Response model holding a list of ShareUser entries, each tying a user's contact fields to an
 * applianceId; ShareUser is a non-static inner class, so it needs an outer instance to be created.
 */
package com.branoro.iot.sdk;

import java.util.List;

public class ShareUserListResult {
    public List<ShareUser> list;

    @SuppressWarnings("unused")
    public final class ShareUser {
        public String id;
        public String nickname;
        public String email;
        public String mobile;
        public String applianceId;
    }
}
