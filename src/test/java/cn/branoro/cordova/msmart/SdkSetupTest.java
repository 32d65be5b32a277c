/*
 * Checks SDK setup and the SDK event stream through the MSmart plugin as Cordova would call it,
 * sending each action with host.exec and awaiting its PluginResult. Initialization must refuse an
 * empty appKey and leave getSDKManager throwing, and must succeed with "0". Logging must switch
 * off, unsupported actions must answer "-1", and dispatched SDK events must reach a kept callback
 * until removePushType. The fixed name order runs a_, which needs the SDK not yet initialized,
 * before b_ and c_ initialize it.
 */
package cn.branoro.cordova.msmart;

import com.branoro.iot.sdk.EventDispatcher;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import example.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** SDK setup, logging and the SDK event stream, through MSmart as Cordova calls it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkSetupTest {

    @Test
    public void a_emptyAppKeyIsRefusedAndLeavesTheSdkUninitialized() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        try {
            // The refusal escapes exec or await as an IllegalArgumentException rather than
            // arriving as an error result.
            host.exec("initSDK", new JSONArray("[\"app-id\", \"\", \"1010\"]")).await(1);
            fail("an empty appKey must be refused");
        } catch (IllegalArgumentException expected) {
            // the SDK throws before writing any state
        }
        try {
            // Because the refused init wrote nothing, fetching a manager still throws.
            MSmartSDK.getInstance().getSDKManager(MSmartSDK.USER_MANAGER_NAME);
            fail("no manager before a successful init");
        } catch (IllegalStateException expected) {
            // not initialized
        }
    }

    @Test
    public void b_initLoggingAndUnsupportedActions() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        PluginResult init = host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        // A successful init answers "0", after which both managers are available with their own
        // types.
        assertEquals("0", init.getMessage());
        assertTrue(MSmartSDK.getInstance().getSDKManager(MSmartSDK.USER_MANAGER_NAME) instanceof MSmartUserManager);
        assertTrue(MSmartSDK.getInstance().getSDKManager(MSmartSDK.DEVICE_MANAGER_NAME) instanceof MSmartUserDeviceManager);

        // Logging starts enabled; printLogEnable answers "0", and the next query shows logging
        // off.
        assertEquals("true", host.exec("currentLogEnable", new JSONArray()).await(5).getMessage());
        assertEquals("0", host.exec("printLogEnable", new JSONArray("[false]")).await(5).getMessage());
        assertEquals("false", host.exec("currentLogEnable", new JSONArray()).await(5).getMessage());

        // Each of these answers "-1" even with no arguments.
        for (String action : new String[]{"setupServerAddress", "openHttpsChannel", "getMSmartSDKVersion"}) {
            assertEquals(action, "-1", host.exec(action, new JSONArray()).await(5).getMessage());
        }
    }

    @Test
    public void c_sdkEventsReachJavaScriptUntilRemoved() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        ExampleHost.Call events = host.exec("getPushType", new JSONArray());
        // Lets the listener registration finish on the main looper before the event is dispatched.
        ExampleHost.loop(0.2);

        EventDispatcher.getInstance().dispatch(new MSmartEvent(0x1001, "online"));
        PluginResult event = events.await(5);
        // The callback is kept so that later events could arrive on the same call; pushType
        // carries the event's code.
        assertTrue(event.getKeepCallback());
        assertEquals(0x1001, new JSONObject(event.getMessage()).getInt("pushType"));

        host.exec("removePushType", new JSONArray());
        ExampleHost.loop(0.2);
        EventDispatcher.getInstance().dispatch(new MSmartEvent(0x1002, "offline"));
        // Waits 0.5 s for any late delivery, then expects still only the first result.
        ExampleHost.loop(0.5);
        assertEquals(1, events.results.size());
    }
}
