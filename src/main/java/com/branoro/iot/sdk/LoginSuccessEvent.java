package com.branoro.iot.sdk;

/**
 * Analytics record of a successful login and how long it took.
 */
public final class LoginSuccessEvent extends BaseParams {

    public LoginSuccessEvent(String account, long elapsedMs) {
        put("event", "login");
        // A null account is dropped by put, so the record then has no account key.
        put("account", account);
        put("duration", String.valueOf(elapsedMs));
    }
}
