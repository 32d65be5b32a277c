/*
 * Rewrites the data of each incoming Firebase Cloud Messaging push before the push plugin's base
 * service handles it, then changes how the notification is shown. onMessageReceived reads the JSON
 * in "display" and uses its locKey entries to replace "title" with a localized string. It also
 * writes a localized "tips" text into the JSON object inside "message". createNotification later
 * shows that tips text with sound and vibration forced on, restores the saved settings, and
 * forwards the original message through PushPlugin.sendExtras. Both localizing paths resolve keys
 * through localize, which looks up the app's own string resources.
 */
package cn.branoro.cordova.msmart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.adobe.phonegap.push.FCMService;
import com.adobe.phonegap.push.PushPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extend FCMService to handle push notification.
 * 1. Receive push data.
 * 2. Localize title and message.
 * 3. Hook createNotification function to update message.
 * 4. Show the push bar
 */
@SuppressLint("NewApi")
public class MyFCMService extends FCMService {
    /**
     * Resource key for the title whenever display has no usable title locKey; like any key it goes
     * through localize, so if no resource matches, this text itself becomes the title.
     */
    private static final String DEFAULT_PUSH_TITLE = "DI_push_title";

    private static final String LOG_TAG = "MSmart_FCMService";

    /**
     * Key read inside the nested title and message objects of display; its value names the string
     * resource to look up.
     */
    private static final String LOC_KEY = "locKey";

    /**
     * Key for the message format arguments; its value is a string that itself holds a JSON array.
     */
    private static final String LOC_ARGS = "locArgs";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message or data map skips localizing, but the super call below still runs.
        if (message != null && message.getData() != null) {
            String displayString = message.getData().get("display");
            Log.d(LOG_TAG, "onMessageReceived - display: " + checkNull(displayString));

            String messageString = message.getData().get("message");
            Log.d(LOG_TAG, "onMessageReceived - message: " + checkNull(messageString));

            // The title is written before the message, so a JSONException thrown while localizing
            // the message leaves the new title in place and the original message untouched; a
            // failure in localizeTitle changes neither.
            try {
                message.getData().put("title", localizeTitle(displayString));
                message.getData().put("message", localizeMessage(messageString, displayString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not localizing succeeded, so the push always reaches the base service.
        super.onMessageReceived(message);
    }

    /**
     * The title value may be a nested object or a string holding one; for example, display
     * {"title":{"locKey":"T_KEY"}} resolves through localize("T_KEY"), which tries resource
     * "t_key" first. A missing title or locKey falls back to DEFAULT_PUSH_TITLE, and malformed
     * JSON throws to the caller.
     */
    private String localizeTitle(String display) throws JSONException {
        String title;
        if (display == null) {
            title = localize(DEFAULT_PUSH_TITLE);
        } else {
            JSONObject displayJson = new JSONObject(display);
            String titleString = displayJson.optString("title", null);

            if (titleString == null) {
                Log.e(LOG_TAG, "localizeTitle - no title");
                title = localize(DEFAULT_PUSH_TITLE);
            } else {
                JSONObject titleJson = new JSONObject(titleString);
                String localeKey = titleJson.optString(LOC_KEY, null);
                if (localeKey == null) {
                    Log.e(LOG_TAG, "localizeTitle - title does not have locKey");
                    title = localize(DEFAULT_PUSH_TITLE);
                } else {
                    title = localize(localeKey);
                }
            }
        }

        return title;
    }

    /**
     * With no display, the message is returned unchanged. Otherwise the locKey text is formatted
     * with the locArgs values and stored as "tips" in the first-to-last brace span of message, for
     * example "x{\"a\":1}" becomes "x{\"a\":1,\"tips\":\"...\"}" while the text outside the braces
     * is kept.
     */
    private String localizeMessage(String message, String display) throws JSONException {
        if (display == null) {
            return message;
        }

        JSONObject displayJson = new JSONObject(display);
        // getString throws JSONException when "message" is absent; onMessageReceived catches it,
        // so only the title is rewritten.
        String messageString = displayJson.getString("message");

        if (messageString == null) {
            Log.e(LOG_TAG, "localizeMessage - no message");
            return message;
        }

        JSONObject messageJson = new JSONObject(messageString);
        String localeKey = messageJson.getString(LOC_KEY);
        if (localeKey == null) {
            Log.e(LOG_TAG, "localizeMessage - message does not have locKey");
            return message;
        }

        ArrayList<String> parameters = new ArrayList<>();
        // isNull is true both for an absent key and for JSON null, so in either case parameters
        // stays empty and the text is formatted with no arguments.
        if (!messageJson.isNull(LOC_ARGS)) {
            String locArgs = messageJson.getString(LOC_ARGS);  // locArgs is a string, not JSONArray!
            JSONArray locArgsJson = new JSONArray(locArgs);
            for (int i = 0; i < locArgsJson.length(); i++) {
                parameters.add(locArgsJson.getString(i));
            }
        }

        // The key is resolved even when message is null, so the result is logged but not stored.
        String tips = localize(localeKey, parameters);
        Log.d(LOG_TAG, "localizeMessage - localized tips: " + tips);

        // A push without a message field has nothing to rewrite.
        if (message == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder(message);
        // If the message contains no '{' or no '}', the condition below fails and the message is
        // returned without tips, so createNotification will show nothing for it.
        int firstIndex = message.indexOf('{');
        int lastIndex = message.lastIndexOf('}');
        if (firstIndex >= 0 && firstIndex < message.length() && lastIndex >= 0 && lastIndex < message.length()) {
            String messageBody = message.substring(firstIndex, lastIndex + 1);

            JSONObject messageBodyJson = new JSONObject(messageBody);
            messageBodyJson.put("tips", tips);

            // Only the brace span is swapped for the re-serialized object, which now carries
            // "tips".
            stringBuilder.replace(firstIndex, lastIndex + 1, messageBodyJson.toString());
        }

        return stringBuilder.toString();
    }

    /**
     * Same lookup as the two-argument form, but the resource text is returned unformatted.
     */
    private String localize(String localeKey) {
        return localize(localeKey, null);
    }

    /**
     * Tries the key lower-cased, then upper-cased, as a string resource name in the app package;
     * for example "PUSH_T" tries "push_t", then "PUSH_T". If neither exists, the key itself is
     * returned. A non-null parameters list, even an empty one, is used as format arguments.
     * Locale.ROOT keeps the case change independent of the device language.
     */
    private String localize(String localeKey, ArrayList<String> parameters) {
        String localizedText = "";

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(localeKey.toLowerCase(Locale.ROOT), "string", packageName);
        if (resId != 0) {
            if (parameters == null) {
                localizedText = resources.getString(resId);
            } else {
                localizedText = resources.getString(resId, parameters.toArray());
            }
        } else {
            resId = resources.getIdentifier(localeKey.toUpperCase(Locale.ROOT), "string", packageName);
            if (resId != 0) {
                if (parameters == null) {
                    localizedText = resources.getString(resId);
                } else {
                    localizedText = resources.getString(resId, parameters.toArray());
                }
            } else {
                Log.e(LOG_TAG, "can't find resource for locale key = " + localeKey);
                localizedText = localeKey;
            }
        }

        return localizedText;
    }

    /**
     * Shows a notification only when message holds a JSON object with a non-empty "tips"; in every
     * other case the method returns without calling super, so nothing is displayed.
     */
    @Override
    public void createNotification(Context context, Bundle extras) {
        String message = extras.getString("message");
        // A null or empty message shows no notification.
        if (message == null || message.length() == 0) {
            return;
        }

        int firstIndex = message.indexOf('{');
        int lastIndex = message.lastIndexOf('}');
        if (firstIndex >= 0 && firstIndex < message.length() && lastIndex >= 0 && lastIndex < message.length()) {
            String messageBody = message.substring(firstIndex, lastIndex + 1);

            try {
                JSONObject messageBodyJson = new JSONObject(messageBody);
                if (messageBodyJson.has("tips")) {
                    String tips = messageBodyJson.getString("tips");
                    if (tips != null && tips.length() != 0) {
                        Log.d(LOG_TAG, "tips = " + tips);

                        extras.putString("message", tips);
                        // These are the push plugin's own preferences; sound and vibration count
                        // as on when they are unset.
                        SharedPreferences prefs = context.getSharedPreferences("com.adobe.phonegap.push", Context.MODE_PRIVATE);
                        boolean savedSoundSetting = prefs.getBoolean("sound", true);
                        boolean savedVibrationSetting = prefs.getBoolean("vibrate", true);

                        // apply updates the in-memory values at once, so the super call below
                        // already reads sound and vibrate as true.
                        prefs.edit().putBoolean("sound", true).putBoolean("vibrate", true).apply();
                        super.createNotification(context, extras);
                        prefs.edit().putBoolean("sound", savedSoundSetting).putBoolean("vibrate", savedVibrationSetting).apply();
                        // Restores the full original message, so the plugin receives the same data
                        // it would have without the tips rewrite.
                        extras.putString("message", message);
                        PushPlugin.sendExtras(extras);
                    }
                }
            } catch (JSONException e) {
                // A brace span that does not parse as JSON is only logged, and no notification is
                // shown.
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Used only in log lines, so a missing field prints as "null".
     */
    private String checkNull(String string) {
        return (string == null) ? "null" : string;
    }
}
