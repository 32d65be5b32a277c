/*
 * Delivers a successful provisioning result to the callback captured at creation. It skips
 * delivery if the manager's dataCallback was cleared before the task runs, because that field is
 * read at run time.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;

final class ConfigCompleteTask implements Runnable {

    final ApConfigManager apConfigManager;

    final Bundle bundle;

    final MSmartStepDataCallback callback;

    ConfigCompleteTask(ApConfigManager manager, MSmartStepDataCallback callback, Bundle bundle) {
        this.apConfigManager = manager;
        this.callback = callback;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        if (null != apConfigManager.dataCallback) {
            callback.onComplete(bundle);
        }
    }
}
