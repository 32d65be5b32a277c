package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the engine's handler thread. Only what == 1 dispatches by step; every message is still
 * passed to access$3900 first and always counts as handled.
 */
final class MessageHandlerCallback implements Handler.Callback {

    final ConfigEngine engine;

    MessageHandlerCallback(ConfigEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean handleMessage(Message message) {
        // message.obj must be a ConfigEvent, otherwise the cast throws.
        final ConfigEngine.ConfigEvent step = (ConfigEngine.ConfigEvent) message.obj;
        ConfigEngine.access$3900(engine, step);
        int what = message.what;
        switch (what) {
            case 1: {
                switch (step.step) {
                    case CONNECT_ROUTER:
                        ConfigEngine.access$4000(engine);
                        break;
                    case SEND_MSC_BROADCAST:
                        ConfigEngine.access$4100(engine);
                        break;
                    case FIND_DEVICE_IN_ROUTER:
                        ConfigEngine.access$4200(engine);
                        break;
                    case ACTIVE_DEVICE:
                        ConfigEngine.access$4300(engine);
                        break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        return true;
    }
}
