/*
 * Owns one cached thread pool whose threads come from DaemonThreadFactory.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public final Executor executor = Executors.newCachedThreadPool(new DaemonThreadFactory(this));
}
