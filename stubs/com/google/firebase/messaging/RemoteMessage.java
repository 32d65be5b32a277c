/*
 * Stand-in for Firebase's RemoteMessage (Google Maven only, not served here): a push
 * message's data map. getData() returns the same mutable map on every call.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
