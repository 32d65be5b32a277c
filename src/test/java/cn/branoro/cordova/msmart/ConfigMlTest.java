package cn.branoro.cordova.msmart;

import android.os.Looper;

import com.branoro.iot.sdk.MulticastSender;

import example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a new device in multicast mode (configure types 6102/6117) through MSmart as Cordova calls
 * it: the phone stays on its router and sends the stream (on loopback here), the device stand-in hears
 * it, joins the router and is found on the LAN or in the cloud, then bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigMlTest {

    private static final String BSSID = "aa:bb:cc:00:00:01";
    private ExampleHost.Host host;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        // The phone starts on the router. The first run below moves it to another network to test
        // rejoining.
        host.phoneWifi.addDevice(host.device);
        host.phoneWifi.put("HomeNet", BSSID, "[WPA2-PSK-CCMP][ESS]", "home-pass");
        host.phoneWifi.join("HomeNet");
        host.device.cloud = host.cloud;
        host.cloud.putTypeName("0xAC", "Air conditioner");
        host.cloud.addUser("u@x.y", "pw", "nick");
        host.exec("loginWithAccount", new JSONArray("[\"u@x.y\", \"pw\", {}]")).await(10);
    }

    @After
    public void tearDown() {
        host.stopStandIns();
    }

    /** addNewDeviceToAccount as the page calls it: the device's SSID if known, the router and its password. */
    private ExampleHost.Call add(int type, String deviceSsid, String password) throws Exception {
        // Secret key and device name are empty. An empty device SSID is enough for 6102.
        return host.exec("addNewDeviceToAccount", new JSONArray().put("").put(deviceSsid).put("HomeNet").put(BSSID)
                .put(password).put("").put("WPA2")
                .put(new JSONObject().put("capabilities", "[WPA2-PSK-CCMP][ESS]").put("configureType", type)));
    }

    private String run(String action) throws Exception {
        return host.exec(action, new JSONArray()).await(5).getMessage();
    }

    /**
     * One run after the other, as a user would retry (SDK singletons keep the first Robolectric
     * application's Wi-Fi service, so the runs share one test): a refused router password, no device
     * answering, a device found on the LAN, a device found only in the cloud.
     */
    @Test
    public void addDeviceInMulticastMode() throws Exception {
        // The phone is on another network: the run joins the router first, and the OS refuses the password.
        host.phoneWifi.put("Other", "aa:bb:cc:00:00:02", "[ESS]", null);
        host.phoneWifi.join("Other");
        // 12802 is the answer when the OS refuses the router password.
        assertEquals("12802", add(6102, "", "wrong").await(20).getMessage());

        // Now it joins with the right password and sends the stream, but the device does not listen:
        // nobody joins the router, the cloud never hears of it. The stream's fixed address for topic
        // 17 (PREFIX.17.0.0) shows it is being sent.
        try (DatagramSocket stream = new DatagramSocket(
                new InetSocketAddress(MulticastSender.addressPrefix + ".17.0.0", MulticastSender.port))) {
            // 100 ms per receive is the unit that received() counts in.
            stream.setSoTimeout(100);
            ExampleHost.Call add = add(6102, "", "home-pass");
            // Allows up to 100 tries, about 10 s.
            assertTrue("multicast stream on loopback", received(stream, 100));
            assertEquals("HomeNet", host.phoneWifi.currentSsid());
            // Both finders wait 60 s on the main looper's clock: let it pass.
            for (int i = 0; i < 3 && add.results.isEmpty(); i++) {
                ExampleHost.loop(0.5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            }
            // 15104 means no device was found, on the LAN or in the cloud.
            assertEquals("15104", add.await(5).getMessage());
            ExampleHost.loop(0.3);
            while (received(stream, 1)) {
                // drain what was sent before the stop
            }
            // Five tries give 500 ms of silence after the drain.
            assertFalse("the stream stops with the run", received(stream, 5));
            // Binding port 1234 throws if the sender still holds it.
            new DatagramSocket(1234).close(); // and lets go of its sending port
        }

        // The device hears the stream, joins the router and is matched on the LAN by the full random code.
        host.device.udpVersion = 2;
        host.device.listenStream(MulticastSender.addressPrefix, MulticastSender.port);
        assertEquals("0", add(6102, "", "home-pass").await(20).getMessage());
        assertEquals("HomeNet", host.device.network);
        assertEquals("home-pass", host.device.routerPassword);
        JSONObject bound = new JSONObject(run("bindDeviceToAccount"));
        assertEquals(0, bound.getInt("code"));
        assertEquals(host.device.sn, bound.getString("deviceSN"));
        assertEquals(host.device.ssid, bound.getString("deviceSSID"));
        assertEquals("0xAC", bound.getString("applianceType"));
        // With an empty name argument, the name is built from the type table's name plus a suffix.
        assertEquals("Air conditioner0000", bound.getString("deviceName"));
        assertTrue(host.cloud.isBound(bound.getString("id"), "u@x.y"));
        JSONArray list = new JSONObject(run("getDeviceInfoArray")).getJSONArray("deviceList");
        assertEquals(1, list.length());
        assertEquals(bound.getString("id"), list.getJSONObject(0).getString("deviceId"));

        // Configured again with 6117 (which needs the device's SSID; "xxxx" is the part only the
        // device knows): udpVersion 130 is no generation the LAN matcher knows, so only
        // appliance/sn/apExists finds it, with the SSID the cloud's sn#colCode gives.
        host.device.udpVersion = 130;
        host.device.listenStream(MulticastSender.addressPrefix, MulticastSender.port);
        assertEquals("0", add(6117, "standin_AC_xxxx", "home-pass").await(20).getMessage());
        bound = new JSONObject(run("bindDeviceToAccount"));
        // The device list query in between leaves the keys of this result as they were.
        assertEquals(host.device.sn, bound.getString("deviceSN"));
        // The actual SSID is the failure message, so a mismatch shows what came back.
        assertTrue(bound.getString("deviceSSID"), bound.getString("deviceSSID").endsWith("_AC_0000"));
        assertEquals(list.getJSONObject(0).getString("deviceId"), bound.getString("id"));
    }

    /** Whether a datagram arrives within tries * 100 ms (the looper keeps running meanwhile). */
    private static boolean received(DatagramSocket socket, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            try {
                // Only arrival matters. A longer datagram is cut to 16 bytes without an error.
                socket.receive(new DatagramPacket(new byte[16], 16));
                return true;
            } catch (SocketTimeoutException e) {
                ExampleHost.loop(0.01);
            }
        }
        return false;
    }
}
