/*
 * Turns step messages posted to the ConfigEngine's handler into calls on the engine. Each message
 * carries a ConfigEngine.ConfigEvent as obj. For what == 1, the event's step selects
 * connectRouter, sendMulticast, findDevice or bindDevice.
 */
package com.branoro.iot.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the engine's handler thread. Only what == 1 dispatches by step; every message is still
 * passed to onStepBegin first and always counts as handled.
 */
final class MessageHandlerCallback implements Handler.Callback {

    final ConfigEngine engine;

    MessageHandlerCallback(ConfigEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean handleMessage(Message message) {
        // obj must be a ConfigEvent or the cast throws. A null obj reaches onStepBegin as null,
        // and for what == 1 it then fails at step.step.
        final ConfigEngine.ConfigEvent step = (ConfigEngine.ConfigEvent) message.obj;
        engine.onStepBegin(step);
        switch (message.what) {
            case 1: {
                switch (step.step) {
                    case CONNECT_ROUTER:
                        engine.connectRouter();
                        break;
                    case SEND_MSC_BROADCAST:
                        engine.sendMulticast();
                        break;
                    case FIND_DEVICE_IN_ROUTER:
                        engine.findDevice();
                        break;
                    case ACTIVE_DEVICE:
                        engine.bindDevice();
                        break;
                    // Other steps are only announced through onStepBegin.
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
