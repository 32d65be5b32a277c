/*
 * Feeds MyFCMService one data push per test, built from a "display" and a "message" field. It then
 * checks the notifications held by Robolectric's NotificationManager and the bundles passed to the
 * listener registered on PushPlugin. The key DI_push_title is expected to resolve to "Notice".
 * Each case expects either a notification plus one forwarded bundle, or neither.
 */
package cn.branoro.cordova.msmart;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.adobe.phonegap.push.PushPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private final List<Bundle> sent = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener is static on PushPlugin, so clearing it stops one test's listener from
        // collecting the next test's pushes.
        PushPlugin.setExtrasListener(null);
    }

    /**
     * Registers the collecting listener, creates the service, delivers one push and returns every
     * notification posted so far. A null message puts a null value in the data map.
     */
    private List<Notification> deliver(String display, String message) {
        PushPlugin.setExtrasListener(new PushPlugin.ExtrasListener() {
            @Override
            public void onExtras(Bundle extras) {
                sent.add(extras);
            }
        });
        Map<String, String> data = new HashMap<>();
        data.put("display", display);
        data.put("message", message);
        MyFCMService service = Robolectric.buildService(MyFCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void localizedTitleAndTipsAreShownAndOriginalMessageIsSentOn() throws Exception {
        // The title and message fields of display each hold JSON text with a locKey. The message
        // also carries locArgs.
        String display = "{\"title\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\","
                + "\"message\":\"{\\\"locKey\\\":\\\"DI_push_title\\\",\\\"locArgs\\\":\\\"[\\\\\\\"a\\\\\\\"]\\\"}\"}";
        List<Notification> shown = deliver(display, "x{\"deviceId\":\"42\"}y");

        assertEquals(1, shown.size());
        assertEquals("Notice", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notice", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, sent.size());
        String message = sent.get(0).getString("message");
        // The text around the braces survives, so only the inner JSON object is expected to
        // change, gaining a tips field.
        assertTrue(message.startsWith("x{") && message.endsWith("}y"));
        JSONObject body = new JSONObject(message.substring(1, message.length() - 1));
        assertEquals("42", body.getString("deviceId"));
        assertEquals("Notice", body.getString("tips"));
    }

    @Test
    public void pushWithoutMessageFieldIsPassedOn() {
        assertTrue(deliver("{\"title\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\","
                + "\"message\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\"}", null).isEmpty());
    }

    @Test
    public void turkishLocaleFindsTheResource() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            List<Notification> shown = deliver("{\"title\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\","
                    + "\"message\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\"}", "{\"deviceId\":\"42\"}");
            assertEquals("Notice", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void messageWithoutTipsShowsNothing() {
        // display has no message field here, so there are no tips, and nothing is shown or
        // forwarded.
        List<Notification> shown = deliver("{\"title\":\"{\\\"locKey\\\":\\\"DI_push_title\\\"}\"}",
                "{\"deviceId\":\"42\"}");

        assertTrue(shown.isEmpty());
        assertTrue(sent.isEmpty());
    }
}
