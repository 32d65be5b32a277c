package cn.branoro.cordova.msmart;

import com.branoro.iot.sdk.AppConfig;
import com.branoro.iot.sdk.ByteUtils;
import com.branoro.iot.sdk.CryptoUtils;
import com.branoro.iot.sdk.DeviceTable;
import com.branoro.iot.sdk.Packet;
import com.branoro.iot.sdk.UserDeviceDao;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Push handling through MSmart as Cordova calls it: handlePushMessage hands the push text
 * {"message":"topic;userId;entity;crc"} to the SDK's push handler, which updates the local tables and
 * streams the listed event to the getPushType callback. The crc field is only cut off by the SDK, never
 * checked, so any text serves.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

    /**
     * Three serial numbers that differ only in their last characters. SN3 is never bound in the
     * cloud; only the owner/add push brings it into the tables.
     */
    private static final String SN1 = "0000000000000000000000000000PU01";
    private static final String SN2 = "0000000000000000000000000000PU02";
    private static final String SN3 = "0000000000000000000000000000PU03";

    /** Shared by the methods in order: the SDK, its tables and the stand-ins live for the whole class. */
    private static ExampleHost.Host host;
    /**
     * The open getPushType call that every push() reads from. c_ replaces it after removePushType,
     * so it is reassigned rather than final.
     */
    private static ExampleHost.Call events;
    private static String me;
    private static String other;
    private static String dev1;
    private static String dev2;

    @Test
    public void a_pushContentGetWithPushIdAnswersMinusOne() throws Exception {
        host = new ExampleHost.Host(false);
        PluginResult result = host.exec("pushContentGetWithPushId", new JSONArray("[\"p1\"]")).await(5);
        assertEquals(-1, new JSONObject(result.getMessage()).getInt("code"));
    }

    @Test
    public void b_pushTopicsUpdateTheTablesAndReachJavaScript() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        me = host.cloud.addUser("me@push.example", "pw", "me");
        other = host.cloud.addUser("other@push.example", "pw", "other");
        dev1 = host.cloud.bindDevice(me, null, SN1, "0xAC", "Air", true);
        dev2 = host.cloud.bindDevice(other, null, SN2, "0xAC", "Other air", true);
        host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        // The stream is opened before login so the first push can show the gate dropping it, not a
        // missing listener.
        events = host.exec("getPushType", new JSONArray());
        // Runs the main looper long enough for the getPushType registration to land before any
        // push is sent.
        ExampleHost.loop(0.2);

        // before login the gate drops pushes
        assertNull(push(me, "gas/alarm/push", "applianceId", dev1));
        host.exec("loginWithAccount", new JSONArray("[\"me@push.example\", \"pw\", {}]")).await(10);
        // The login sync puts dev1 into DeviceTable; the status pushes below look it up there.
        assertTrue(AppConfig.getInstance().loggedIn);
        assertNotNull(DeviceTable.findById(dev1));
        // a push for another user is dropped
        assertNull(push(other, "gas/alarm/push", "applianceId", dev1));

        JSONObject e = push(me, "appliance/online/status/off", "applianceId", dev1, "tips", "off");
        assertEvent(e, 4101, "deviceSN", SN1);
        assertFalse(e.getBoolean("isOnline"));
        assertFalse(DeviceTable.findById(dev1).wanOnline);
        assertTrue(push(me, "appliance/online/status/on", "applianceId", dev1).getBoolean("isOnline"));
        assertTrue(DeviceTable.findById(dev1).wanOnline);

        // The report is a frame holding the payload AA 01 02, encrypted with the key me + salt.
        // The event lists only that payload, as two-digit upper-case hex: ["AA","01","02"].
        byte[] frame = Packet.create(new byte[]{(byte) 0xAA, 0x01, 0x02}, (short) 0, 1, dev1, false, false).toBytes();
        String report = CryptoUtils.encrypt(ByteUtils.encodeBytes(frame), me + AppConfig.getInstance().salt);
        e = push(me, "appliance/status/report", "applianceId", dev1, "msg", report);
        assertEvent(e, 4100, "deviceID", dev1);
        assertEquals("[\"AA\",\"01\",\"02\"]", e.getJSONArray("data").toString());

        assertEvent(push(me, "gas/alarm/push", "applianceId", dev1, "tips", "gas"), 16391, "deviceID", dev1);
        assertEvent(push(me, "device/update/request", "applianceId", dev1, "rule", "2"), 20482, "otaRule", "2");
        assertEvent(push(me, "device/update/feedback", "applianceId", dev1, "updateStatus", "0"), 20483, "updateStatus", "0");
        assertEvent(push(me, "pro2base/msg/push", "content", "hello"), 4103, "content", "hello");
        // owner/add brings in a device the tables do not hold yet. onlineStatus "1" marks it
        // online, and the relation gets role "1003", the same role dev1's owner keeps in c_.
        assertEvent(push(me, "appliance/owner/add", "applianceId", "30003", "sn", SN3, "applianceName", "New",
                "applianceType", "0xAC", "onlineStatus", "1"), 20484, "deviceSN", SN3);
        assertTrue(DeviceTable.findById("30003").wanOnline);
        assertEquals("1003", UserDeviceDao.queryDeviceByKey(SN3, me).roleId);
    }

    /** Sharing topics, then login elsewhere, on the login and tables of the method before. */
    @Test
    public void c_sharingTopicsAndLoginElsewhere() throws Exception {
        try {
            // offered dev2 by its owner; no local relation yet
            assertEvent(push(me, "appliance/user/share/send", share(other, dev2, SN2)), 12289, "ownerID", other);
            // other asks me, dev1's owner, for a share
            assertEvent(push(me, "appliance/user/ask/share", share(other, dev1, SN1)), 12291, "userID", other);
            // other accepted my share of dev1: the owner's tables record other's relation
            JSONObject e = push(me, "appliance/user/share/response", share(other, dev1, SN1, "accept", "1"));
            assertEvent(e, 12290, "userID", other);
            assertTrue(e.getBoolean("accept"));
            assertEquals("1004", UserDeviceDao.queryDeviceByKey(SN1, other).roleId);
            // I cancel other's share of dev1: other's relation goes, mine stays
            assertEvent(push(me, "appliance/user/share/cancel", share(other, dev1, SN1)), 12293, "deviceID", dev1);
            assertNull(UserDeviceDao.queryDeviceByKey(SN1, other));
            assertEquals("1003", UserDeviceDao.queryDeviceByKey(SN1, me).roleId);
            // other, dev2's owner, accepted my ask: the device comes from the cloud's bind info
            e = push(me, "appliance/user/ask/share/response", share(other, dev2, SN2, "accept", "1"));
            assertEvent(e, 12292, "ownerID", other);
            assertEquals("Other air", DeviceTable.findById(dev2).deviceName);
            assertEquals("1004", UserDeviceDao.queryDeviceByKey(SN2, me).roleId);
            // other removes me from dev2
            assertEvent(push(me, "appliance/owner/delete", share(other, dev2, SN2)), 12294, "deviceID", dev2);
            assertNull(UserDeviceDao.queryDeviceByKey(SN2, me));

            // removePushType stops the stream; a new getPushType streams again
            host.exec("removePushType", new JSONArray());
            ExampleHost.loop(0.2);
            assertNull(push(me, "gas/alarm/push", "applianceId", dev1));
            events = host.exec("getPushType", new JSONArray());
            ExampleHost.loop(0.2);

            // login elsewhere logs this one out; later pushes are dropped at the gate
            assertEquals(4099, push(me, "user/login", "tips", "elsewhere").getInt("pushType"));
            assertFalse(AppConfig.getInstance().loggedIn);
            assertNull(push(me, "gas/alarm/push", "applianceId", dev1));
        } finally {
            host.stopStandIns();
        }
    }

    /** The entity of a sharing push from user about the device, plus extra key/value pairs. */
    private static String[] share(String user, String deviceId, String sn, String... extra) {
        // Keys from extra come after these, and put() keeps the last value, so an extra key
        // overrides the base one.
        String[] base = {"loginAccount", user + "@push.example", "userId", user, "applianceId", deviceId, "sn", sn,
                "applianceType", "0xAC", "applianceName", "Air", "tips", "share"};
        String[] all = new String[base.length + extra.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }

    /**
     * Runs handlePushMessage with a push for userId whose entity holds the key/value pairs; returns the
     * event streamed to the getPushType callback, or null when none came.
     */
    private JSONObject push(String userId, String topic, String... pairs) throws Exception {
        JSONObject entity = new JSONObject();
        // Pairs must come in an even count; an odd one throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            entity.put(pairs[i], pairs[i + 1]);
        }
        int before = events.results.size();
        // The crc field is "0"; it is only cut off, so any text would do.
        String text = new JSONObject().put("message", topic + ";" + userId + ";" + entity + ";0").toString();
        // handlePushMessage answers "true" even for pushes the gate drops, so this checks only
        // that the call was taken.
        assertEquals("true", host.exec("handlePushMessage", new JSONArray().put(text)).await(5).getMessage());
        // Waits up to 1.5 s for one more result; a dropped push costs the whole wait. Whether an
        // event came is read from the count, not from await's return.
        PluginResult result = events.await(before + 1, 1.5);
        if (events.results.size() == before) {
            return null;
        }
        // The keep-callback flag leaves the getPushType callback open for the next event.
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    private static void assertEvent(JSONObject event, int pushType, String key, String value) throws Exception {
        assertNotNull("no event " + pushType, event);
        assertEquals(pushType, event.getInt("pushType"));
        assertEquals(value, event.getString(key));
    }
}
