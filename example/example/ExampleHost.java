package example;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cn.branoro.cordova.msmart.MSmart;
import cn.branoro.cordova.msmart.MyFCMService;

import com.adobe.phonegap.push.PushPlugin;
import com.branoro.iot.sdk.AppConfig;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;
import standin.DeviceStandIn;
import standin.PhoneWifi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does Cordova's part for the MSmart plugin under Robolectric (an activity,
 * CordovaInterfaceImpl, MSmart through privateInitialize) and runs a script named by the system
 * property "script", one step a line:
 * <pre>
 * ACTION [json array of args]   runs the action through MSmart.execute
 * push {json data}              delivers a push message to MyFCMService
 * wifi SSID BSSID [caps]       puts the phone on that Wi-Fi (see Host.wifi)
 * cloud WHAT ...                seeds the cloud stand-in (see Host.seedCloud)
 * device id ID | device stop    gives the appliance stand-in a device id (the id it is bound under) | stops
 *                               its LAN side (discovery and TCP; the cloud still reaches it)
 * device listen                 puts the appliance stand-in in multicast mode: on no network, it
 *                               listens for the stream (DeviceStandIn.listenStream)
 * device ap [PASSWORD]         puts the appliance stand-in in access-point mode: on its own AP (in the
 *                               phone's range, joined with PASSWORD, default 12345678) until it gets the
 *                               router, then on the router and known to the cloud
 * log TAG [TEXT]                prints what was logged under TAG so far (lines containing TEXT)
 * wait N                        runs the main looper for N seconds
 * # ...                         a comment
 * </pre>
 * Every result the plugin sends and what the push service showed are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** One plugin call and every result the plugin sent for it. */
    public static class Call {
        public final String action;
        /**
         * A copy-on-write list lets await read the size while sendPluginResult adds to it.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call(String action) {
            this.action = action;
        }

        /** Runs the main looper until the call has at least count results, for at most seconds. */
        public PluginResult await(int count, double seconds) {
            // The deadline is taken once, so a slow looper pass can overrun it by at most one 20
            // ms slice. For example, await(2, 1.5) stops after about 1.5 s even if only one result
            // came.
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            while (results.size() < count && System.currentTimeMillis() < end) {
                loop(0.02);
            }
            // Returns the newest result, not the count-th one. On timeout this may be an earlier
            // result, or null when nothing arrived.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public PluginResult await(double seconds) {
            return await(1, seconds);
        }
    }

    /** The Cordova side: one activity, one CordovaInterfaceImpl, one MSmart. */
    public static class Host {
        public final AppCompatActivity activity;
        public final CordovaInterfaceImpl cordova;
        public final MSmart plugin;
        public final List<Bundle> pushExtras = new CopyOnWriteArrayList<>();
        /** The stand-ins, once startStandIns ran. */
        public CloudServer cloud;
        public DeviceStandIn device;
        /** The phone's Wi-Fi system: joins, scan results, the answer to requestNetwork. */
        public final PhoneWifi phoneWifi;
        private boolean print;
        private int notificationsSeen;

        public Host(boolean print) {
            this.print = print;
            // setup() takes the activity through create, start and resume, so CordovaInterfaceImpl
            // is given a live activity.
            activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            cordova = new CordovaInterfaceImpl(activity);
            phoneWifi = new PhoneWifi(activity);
            plugin = new MSmart();
            // The plugin gets no web view; every result reaches the test only through the
            // CallbackContext built in exec.
            plugin.privateInitialize("MSmart", cordova, null, new CordovaPreferences());
            // The listener reads print through Host.this when each push arrives, so it prints only
            // when this Host was built with print on.
            PushPlugin.setExtrasListener(new PushPlugin.ExtrasListener() {
                @Override
                public void onExtras(Bundle extras) {
                    pushExtras.add(extras);
                    if (Host.this.print) {
                        System.out.println("PUSH sendExtras " + extras.getString("message"));
                    }
                }
            });
        }

        /**
         * Starts the cloud and the appliance stand-ins on this machine and points the SDK's LAN
         * discovery at loopback.
         */
        public void startStandIns() throws Exception {
            AppConfig.getInstance().broadcastAddress = System.getProperty("standin.host", "127.0.0.1");
            // The multicast-mode stream goes to 127.x.y.z instead of 239.x.y.z: it stays on this machine.
            com.branoro.iot.sdk.MulticastSender.addressPrefix = "127";
            cloud = new CloudServer().start();
            device = new DeviceStandIn();
            device.start();
            cloud.setDeviceLink(device);
        }

        /** Stops the stand-ins. */
        public void stopStandIns() {
            if (cloud != null) {
                cloud.stop();
            }
            if (device != null) {
                device.stop();
            }
        }

        /** Runs an action as Cordova does; the results arrive in the returned call. */
        public Call exec(final String action, JSONArray args) throws Exception {
            final Call call = new Call(action);
            // args must hold the id at index 0 and the key at index 1; a shorter array throws
            // before execute runs. The registration has to happen before the action reaches the
            // plugin.
            if ("initSDK".equals(action) && cloud != null) {
                // The app is known to the cloud under the id and key it starts the SDK with.
                cloud.registerApp(args.getString(0), args.getString(1));
            }
            CallbackContext context = new CallbackContext(action, null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    call.results.add(result);
                    if (print) {
                        System.out.println("RESULT " + action + " status=" + result.getStatus()
                                + " message=" + result.getMessage() + " keepCallback=" + result.getKeepCallback());
                    }
                }
            };
            // For an unknown action execute returns false and the call never gets a result, so
            // await on it waits out its time and returns null.
            boolean known = plugin.execute(action, args, context);
            if (print && !known) {
                System.out.println("RESULT " + action + " unknown action");
            }
            return call;
        }

        /**
         * Plays a phone on the Wi-Fi ssid/bssid through {@link #phoneWifi}: the network in range (a scan
         * result with these capabilities), joined (connection info, Wi-Fi as the active network, the
         * join broadcasts), GPS on, location permissions granted.
         */
        public void wifi(String ssid, String bssid, String capabilities) {
            Context app = RuntimeEnvironment.getApplication();
            phoneWifi.put(ssid, bssid, capabilities, null);
            phoneWifi.join(ssid);
            // Android gives apps scan results and the current SSID only with location on and
            // location permission granted, so both are set alongside the join.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        /**
         * Seeds the cloud stand-in as a finished configuration or the vendor would:
         * "bind ACCOUNT DEVICE_ID SN TYPE NAME" (bound to the account as owner, online),
         * "typename TYPE NAME", "firmware DEVICE_ID PART VERSION NEW_VERSION|- RULE" and
         * "online DEVICE_ID true|false" (the device's state in the cloud).
         */
        public void seedCloud(String[] part) {
            // Each form needs all its words. "bind" needs six, and a short line throws
            // ArrayIndexOutOfBoundsException.
            if ("bind".equals(part[0])) {
                cloud.bindDevice(part[1], part[2], part[3], part[4], part[5], true);
            } else if ("typename".equals(part[0])) {
                cloud.putTypeName(part[1], part[2]);
            } else if ("firmware".equals(part[0])) {
                // "-" in the NEW_VERSION place stands for no newer version and is passed as null.
                cloud.addFirmware(part[1], part[2], part[3], "-".equals(part[4]) ? null : part[4], part[5]);
            } else if ("online".equals(part[0])) {
                // Any word other than "true" marks the device offline.
                cloud.setOnline(part[1], "true".equals(part[2]));
            } else {
                throw new IllegalArgumentException("Unknown cloud line " + part[0]);
            }
        }

        /** Delivers a push message's data to MyFCMService and returns the notifications shown. */
        public List<Notification> push(JSONObject data) throws Exception {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, data.getString(key));
            }
            // A fresh service is built for every message, so no state carries over between pushes.
            MyFCMService service = Robolectric.buildService(MyFCMService.class).create().get();
            service.onMessageReceived(new RemoteMessage(map));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> all = shadowOf(manager).getAllNotifications();
            // Only notifications added since the previous push are returned. For example, with 3
            // seen before and 5 now, items 3 and 4 are returned.
            List<Notification> shown = new ArrayList<>(all.subList(notificationsSeen, all.size()));
            notificationsSeen = all.size();
            if (print) {
                for (Notification n : shown) {
                    System.out.println("PUSH shown title=" + n.extras.getString(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            return shown;
        }
    }

    /** Runs the main looper for the given seconds, keeping its clock with the wall clock. */
    public static void loop(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void runScript() throws Exception {
        String script = System.getProperty("script");
        // Without the property the test returns at once and passes, so a normal test run does not
        // need a script.
        if (script == null) {
            System.out.println("ExampleHost: give the script with -Dscript=<file>");
            return;
        }
        Host host = new Host(true);
        host.startStandIns();
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            // The first word picks the command; the rest, trimmed, is its argument and may be
            // empty.
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            if ("wait".equals(word)) {
                loop(Double.parseDouble(rest));
            } else if ("wifi".equals(word)) {
                String[] part = rest.split("\\s+");
                // Capabilities default to "[ESS]". SSID and BSSID are required.
                host.wifi(part[0], part[1], part.length > 2 ? part[2] : "[ESS]");
            } else if ("log".equals(word)) {
                String[] part = rest.split("\\s+", 2);
                for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(part[0])) {
                    // With only a tag, every line logged under it is printed.
                    if (part.length < 2 || item.msg.contains(part[1])) {
                        System.out.println("LOG " + item.msg);
                    }
                }
            } else if ("push".equals(word)) {
                host.push(new JSONObject(rest));
            } else if ("cloud".equals(word)) {
                host.seedCloud(rest.split("\\s+"));
            } else if ("device".equals(word)) {
                if ("stop".equals(rest)) {
                    host.device.stop();
                } else if ("listen".equals(rest)) {
                    // The device needs the cloud so that, once it is on a network, it can make
                    // itself known there.
                    host.device.cloud = host.cloud;
                    host.phoneWifi.addDevice(host.device);
                    host.device.listenStream(com.branoro.iot.sdk.MulticastSender.addressPrefix,
                            com.branoro.iot.sdk.MulticastSender.port);
                } else if (rest.startsWith("ap")) {
                    String[] part = rest.split("\\s+");
                    // In AP mode the device starts out on its own access point, whose name is its
                    // ssid.
                    host.device.network = host.device.ssid;
                    host.device.cloud = host.cloud;
                    host.phoneWifi.addDevice(host.device);
                    host.phoneWifi.put(host.device.ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]",
                            part.length > 1 ? part[1] : "12345678");
                } else {
                    // Any other device line is taken as "id ID": the id is everything after the
                    // first space.
                    host.device.setId(rest.substring(rest.indexOf(' ') + 1));
                }
            } else {
                // Any other word is a plugin action; rest must be empty or a JSON array. The 0.2 s
                // loop gives results that come at once a chance to print before the next line.
                host.exec(word, rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
                loop(0.2);
            }
        }
        host.stopStandIns();
    }
}
