/*
 * Outcome of a Task: code 0 means success with data, and any other code carries a message.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

public final class TaskResult<Result> {
    public int code;
    public String message;
    public Result data;
    public Bundle extras;
}
