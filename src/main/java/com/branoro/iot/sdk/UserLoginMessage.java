package com.branoro.iot.sdk;

/**
 * Push "user/login": the account was logged in elsewhere; tips is the text to show. Every field is declared here
 * because JsonParser fills declared fields only.
 */
public class UserLoginMessage extends BaseMessage {
    /**
     * Only tips is filled; other payload keys are dropped.
     */
    public String tips;
}
