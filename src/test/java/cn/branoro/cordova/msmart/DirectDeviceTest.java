package cn.branoro.cordova.msmart;

import android.content.Context;
import android.net.ConnectivityManager;

import example.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The device whose access point the phone is on (no login): queryCurDevice, connectCurDevice,
 * sendDataToCurDevice, sendRouterInfo, WiFiToSTA and the appliance commands with device id "-1",
 * through MSmart as Cordova calls it, against the appliance stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectDeviceTest {
    /** The stand-in's access point; MSmart keeps Wi-Fi bound while the SSID carries this marker. */
    private static final String AP_SSID = "Instant_Pot_SI01";
    private static final String SECRET = "pot-secret";

    /**
     * Static so the step methods below can reach the host that phoneOnTheDeviceAccessPoint
     * creates. All the steps run inside that one test method.
     */
    private static ExampleHost.Host host;

    /**
     * One job from start to end (SDK state lives across test methods, Robolectric's does not): the
     * phone joins the stand-in's access point, queries and connects to the device, then sends.
     */
    @Test
    public void phoneOnTheDeviceAccessPoint() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        try {
            // The SSID and key are set before initSDK and before the phone joins, so
            // queryCurDevice reports exactly these values.
            host.device.ssid = AP_SSID;
            host.device.secretKey = SECRET;
            host.device.setId("123456");
            host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
            host.wifi(AP_SSID, "02:00:00:00:00:01", "[ESS]");
            // The order of these steps matters. The not-connected answers need a send before any
            // connect, and the later sends need the successful connect.
            queryCurDeviceReportsTheDeviceOfTheJoinedAccessPoint();
            sendingBeforeAnyConnectAnswersNotConnected();
            connectCurDeviceChecksTheSecretKey();
            sendDataRouterInfoAndStationMode();
            applianceCommandsWithDeviceIdMinusOne();
        } finally {
            // In finally so that a failed assertion still stops what startStandIns started.
            host.stopStandIns();
        }
    }

    private static JSONObject json(String action, String args) throws Exception {
        PluginResult r = host.exec(action, new JSONArray(args)).await(12);
        // Turns a missing answer into a failure that names the action, instead of a
        // NullPointerException in getMessage.
        assertNotNull(action + " answered", r);
        return new JSONObject(r.getMessage());
    }

    /**
     * For the actions that answer a bare string such as "0" or "1" rather than JSON.
     */
    private static String plain(String action, String args) throws Exception {
        PluginResult r = host.exec(action, new JSONArray(args)).await(12);
        assertNotNull(action + " answered", r);
        return r.getMessage();
    }

    /** An appliance frame (0xAA, length, type 0xAC, zeros) of n bytes as JSON hex strings; at = offset, value, ... */
    private static String frame(int n, int... at) {
        // Example: frame(12) gives ["aa","0b","ac","00",…] with 12 entries, because b[1] = n - 1 =
        // 11. An odd trailing entry in at is ignored, and an offset of n or more throws.
        byte[] b = new byte[n];
        b[0] = (byte) 0xAA;
        b[1] = (byte) (n - 1);
        b[2] = (byte) 0xAC;
        for (int i = 0; i + 1 < at.length; i += 2) {
            // Values are cut to their low byte, and offsets 0 to 2 may be overwritten.
            b[at[i]] = (byte) at[i + 1];
        }
        JSONArray a = new JSONArray();
        for (byte x : b) {
            a.put(String.format("%02x", x & 0xFF));
        }
        return a.toString();
    }

    private void queryCurDeviceReportsTheDeviceOfTheJoinedAccessPoint() throws Exception {
        JSONObject d = json("queryCurDevice", "[]");
        assertEquals(0, d.getInt("code"));
        assertEquals(host.device.getId(), d.getString("deviceId"));
        assertEquals(host.device.sn, d.getString("deviceSn"));
        assertEquals(AP_SSID, d.getString("deviceSsid"));
        assertEquals("0xAC", d.getString("deviceType"));
        assertEquals("0", d.getString("deviceSubType"));
        assertFalse(d.getBoolean("isActivated"));
        assertTrue(d.getBoolean("isSecretKeySet"));
    }

    private void sendingBeforeAnyConnectAnswersNotConnected() throws Exception {
        // Before any connect, each kind of call fails in its own form: a JSON code, a bare "1",
        // and code -1 for a command sent to id "-1".
        assertEquals(8452, json("sendDataToCurDevice", "[" + frame(12) + "]").getInt("code"));
        assertEquals("1", plain("sendRouterInfo", "[" + frame(12) + "]"));
        assertEquals(-1, json("getPotZoneid", "[\"-1\", " + frame(24) + "]").getInt("code"));
    }

    private void connectCurDeviceChecksTheSecretKey() throws Exception {
        // Right after the query: a connect's scan round is not lost behind the running one.
        assertEquals("15616", plain("connectCurDevice", "[\"wrong-secret\"]"));
        // Runs the host loop for 2 s between the refused connect and the next one.
        ExampleHost.loop(2);
        assertEquals("0", plain("connectCurDevice", "[\"" + SECRET + "\"]"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The binding holds because the joined SSID carries the marker described on AP_SSID.
        assertNotNull("process bound to the access point's Wi-Fi", cm.getBoundNetworkForProcess());
    }

    private void sendDataRouterInfoAndStationMode() throws Exception {
        JSONObject echo = json("sendDataToCurDevice", "[[\"aa\", \"0b\", \"ac\", \"ff\"]]");
        assertEquals(0, echo.getInt("code"));
        // The echo comes back as decimal strings: aa, 0b, ac, ff become 170, 11, 172, 255.
        assertEquals("[\"170\",\"11\",\"172\",\"255\"]", echo.getJSONArray("array").toString());
        // An entry that is not plain hex (here one with "0x") is sent as 0 instead of failing the call.
        assertEquals(0, json("sendDataToCurDevice", "[[\"aa\", \"0b\", \"ac\", \"0xff\"]]").getInt("code"));
        // The same call answered "1" before the connect.
        assertEquals("0", plain("sendRouterInfo", "[" + frame(30) + "]"));
        assertEquals(0, json("WiFiToSTA", "[" + frame(20) + "]").getInt("code"));
        // A 3 at offset 18 turns the code from 0 into 1.
        assertEquals(1, json("WiFiToSTA", "[" + frame(20, 18, 3) + "]").getInt("code"));
    }

    private void applianceCommandsWithDeviceIdMinusOne() throws Exception {
        // 0x2C at offset 21 and 0x01 at offset 22 give 0x012C = 300, low byte first.
        assertEquals(300, json("getPotZoneid", "[\"-1\", " + frame(24, 21, 0x2C, 22, 0x01) + "]").getInt("zoneId"));
        // A 22-byte frame has no offset 22, so the zone id cannot be read.
        assertEquals(-1, json("getPotZoneid", "[\"-1\", " + frame(22) + "]").getInt("code"));
        String date = json("getPotProductionDate", "[\"-1\", " + frame(24, 18, 23, 19, 5, 20, 7) + "]")
                .getString("productionDate");
        // Only the end is checked because the leading century comes from the current year.
        assertTrue(date, date.endsWith("23/5/7"));
        // 0x20 at offset 33 is the mute bit, so mute is 1.
        assertEquals(1, json("getMuteStatue", "[\"-1\", " + frame(34, 33, 0x20) + "]").getInt("mute"));
        JSONObject timer = json("getPotTimer", "[\"-1\", " + frame(44, 40, 1, 41, 30, 43, 5) + "]");
        // timer1 = 1 h × 60 + 30 min = 90. timer2 is offset 43 taken as is.
        assertEquals(90, timer.getInt("timer1"));
        assertEquals(5, timer.getInt("timer2"));
        // 1 h, 2 min, 3 s give 1 × 3600 + 2 × 60 + 3 = 3723.
        assertEquals(3723, json("getPotTime", "[\"-1\", " + frame(26, 23, 1, 24, 2, 25, 3) + "]").getInt("time"));
        assertEquals("0", plain("setPotMute", "[\"-1\", " + frame(12) + "]"));
        assertEquals("0", plain("setPotTimer", "[\"-1\", " + frame(12) + "]"));
        // Both commands answer the whole 12-byte frame.
        assertEquals(12, json("getPotStatue", "[\"-1\", " + frame(12) + "]").getJSONArray("array").length());
        assertEquals(12, json("stopCook", "[\"-1\", " + frame(12) + "]").getJSONArray("array").length());
        // closeWifi answers offset 11 of the frame: 0 gives "0" and 1 gives "1".
        assertEquals("0", plain("closeWifi", "[\"-1\", " + frame(13) + "]"));
        assertEquals("1", plain("closeWifi", "[\"-1\", " + frame(13, 11, 1) + "]"));
        assertEquals("0", plain("asynTimeZone", "[\"-1\", " + frame(12) + "]"));
    }
}
