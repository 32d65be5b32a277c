package cn.branoro.cordova.msmart;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.branoro.iot.sdk.DeviceConfigManager;

import example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.DeviceStandIn;
import standin.PhoneWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a new device in access-point mode (configure types 6101/6116), through MSmart as Cordova
 * calls it, with the phone's Wi-Fi, the device and the cloud played by the stand-ins. One method:
 * the SDK keeps the first application's Wi-Fi service, and Robolectric makes a new one per method.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigApTest {
    /**
     * The phone sees the router and the device's AP with the same capabilities string.
     */
    private static final String ROUTER = "HomeNet";
    private static final String CAPS = "[WPA2-PSK-CCMP][ESS]";

    private ExampleHost.Host host;
    /**
     * Changed later in the test, and add() reads it on each call, so later runs send the new
     * password.
     */
    private String routerPassword = "home-pass";

    private ExampleHost.Call add(int configureType, String extras) throws Exception {
        // Arguments in order: secret key, the device's SSID, router SSID, router BSSID, router
        // password, device name, security, extras. When extras is null it defaults to capabilities
        // plus configureType.
        return host.exec("addNewDeviceToAccount", new JSONArray().put("secret-1").put(host.device.ssid).put(ROUTER)
                .put("aa:bb:cc:00:00:01").put(routerPassword).put("My pot").put("WPA2")
                .put(new JSONObject(extras != null ? extras
                        : "{\"capabilities\":\"" + CAPS + "\",\"configureType\":" + configureType + "}")));
    }

    private String run(String action) throws Exception {
        return host.exec(action, new JSONArray()).await(5).getMessage();
    }

    /** The device back in access-point mode, its AP in range with this password. */
    private void deviceInApMode(PhoneWifi phone, int udpVersion, String apPassword) {
        DeviceStandIn device = host.device;
        device.udpVersion = udpVersion;
        device.network = device.ssid;
        device.station = false;
        device.routerSsid = null;
        // The AP accepts only apPassword. A different password makes the SDK's automatic join
        // fail.
        phone.put(device.ssid, "02:00:00:00:00:01", CAPS, apPassword);
    }

    @Test
    public void addDeviceInAccessPointMode() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        try {
            PhoneWifi phone = host.phoneWifi;
            host.wifi(ROUTER, "aa:bb:cc:00:00:01", CAPS);
            phone.put(ROUTER, "aa:bb:cc:00:00:01", CAPS, "home-pass");
            host.device.cloud = host.cloud;
            phone.addDevice(host.device);
            host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
            host.cloud.putTypeName("0xAC", "Air conditioner");
            host.cloud.addUser("u@x.y", "pw", "Una");
            host.exec("loginWithAccount", new JSONArray("[\"u@x.y\", \"pw\", {}]")).await(10);

            // Nothing configured yet: bindDeviceToAccount answers ERROR_DEVICE_BOUND_FAILED.
            assertEquals(-3, new JSONObject(run("bindDeviceToAccount")).getInt("code"));

            // The device's AP refuses the password the SDK joins with: the run pauses at step 2
            // for the user (-10); the user joins the AP by hand, resume goes on to the end.
            deviceInApMode(phone, 0, "not-12345678");
            ExampleHost.Call first = add(6101, null);
            assertEquals("-10", first.await(15).getMessage());
            // The pause happens before the device receives the router, so it is still in AP mode.
            assertFalse(host.device.station);
            phone.join(host.device.ssid);
            ExampleHost.Call resume = host.exec("resumeConfigureDevice", new JSONArray());
            assertEquals("0", resume.await(30).getMessage());
            // The paused call answered once, with -10. The resume's result arrives on the resume
            // call.
            assertEquals(1, first.results.size());
            // The device got the router by 0x68, switched to station mode and the cloud bound it.
            assertEquals("home-pass", host.device.routerPassword);
            assertTrue(host.device.station);
            JSONObject bound = new JSONObject(run("bindDeviceToAccount"));
            assertEquals(0, bound.getInt("code"));
            assertEquals(host.device.sn, bound.getString("deviceSN"));
            String id = bound.getString("id");
            assertTrue(host.cloud.isBound(id, "u@x.y"));
            assertTrue(run("getDeviceInfoArray").contains("\"" + id + "\""));

            // Stopped while the phone waits for an AP that is gone: answered 0, the run is idle
            // and the add call never answers.
            deviceInApMode(phone, 0, "12345678");
            phone.remove(host.device.ssid);
            ExampleHost.Call stopped = add(6101, null);
            // Gives the run time to reach the step that waits for the missing AP.
            ExampleHost.loop(1.5);
            assertEquals("0", run("stopBindDeviceWithCompletion"));
            assertFalse(DeviceConfigManager.getInstance().isRunning());
            ExampleHost.loop(0.5);
            assertEquals(0, stopped.results.size());

            // The AP stays gone: the join times out and pauses (-10), and lets go of its Wi-Fi
            // broadcasts.
            assertEquals("-10", add(6101, null).await(30).getMessage());
            // No SupplicantStateReceiver may still be registered once the run has paused.
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                assertFalse(w.getBroadcastReceiver().getClass().getSimpleName().equals("SupplicantStateReceiver"));
            }
            assertEquals("0", run("stopBindDeviceWithCompletion"));

            // Wi-Fi still turning on when an add starts: the step waits for it, then asks the user
            // to enable Wi-Fi (-8).
            WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLING);
            // The step waits while Wi-Fi is still enabling. -8 is answered only after that wait.
            assertEquals("-8", add(6101, null).await(10).getMessage());
            shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
            assertEquals("0", run("stopBindDeviceWithCompletion"));

            // A third-generation module (udpVersion 130, type 6116): secret key 0x75 and the
            // router by 0x70, after which it leaves AP mode by itself. A router password beyond
            // ASCII reaches it whole.
            routerPassword = "caf\u00e9-pass";
            phone.put(ROUTER, "aa:bb:cc:00:00:01", CAPS, routerPassword);
            deviceInApMode(phone, 130, "12345678");
            // Cleared, so the next check shows this run delivered the key.
            host.device.secretKey = null;
            assertEquals("0", add(6116, null).await(30).getMessage());
            assertEquals("secret-1", host.device.secretKey);
            // The device is now on the router, not its own AP.
            assertEquals(ROUTER, host.device.network);
            assertEquals(routerPassword, host.device.routerPassword);
            JSONObject again = new JSONObject(run("bindDeviceToAccount"));
            assertEquals(0, again.getInt("code"));
            // The device list query in between leaves the keys of this result as they were.
            assertEquals(host.device.sn, again.getString("deviceSN"));

            // Both extras keys are required before anything starts.
            assertEquals("-2", add(6101, "{\"configureType\":6101}").await(5).getMessage());
            // -4 when configureType is missing. Neither case starts a run.
            assertEquals("-4", add(6101, "{\"capabilities\":\"" + CAPS + "\"}").await(5).getMessage());
        } finally {
            host.stopStandIns();
        }
    }
}
