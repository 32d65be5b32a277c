package cn.branoro.cordova.msmart;

import example.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import com.branoro.iot.sdk.AuthPayload;
import com.branoro.iot.sdk.BroadcastClient;
import com.branoro.iot.sdk.ControlPayload;
import com.branoro.iot.sdk.DeviceByteShortResult;
import com.branoro.iot.sdk.Packet;
import com.branoro.iot.sdk.TwoByteResult;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * LAN jobs against the device stand-in, through MSmart as Cordova calls it: the LAN scan, the
 * background link to a bound device, data to a bound device over the LAN and over the cloud, and the
 * appliance commands with a device id. The stand-in device answers each appliance frame with the
 * same frame, so the values a command reads are the ones the test put at those offsets.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanTest {
    /**
     * Used as the bound device's id, as the id in every command, and as the id in the hand-built
     * packets.
     */
    private static final String ID = "123456";

    /** Stand-ins up, SDK started, one account with the stand-in device bound (online in the cloud or not). */
    private static ExampleHost.Host start(boolean cloudOnline) throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        host.startStandIns();
        host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        host.device.setId(ID);
        host.cloud.addUser("u@x.y", "pw", "nick");
        host.cloud.bindDevice("u@x.y", ID, host.device.sn, "0xAC", "pot", cloudOnline);
        return host;
    }

    private static PluginResult login(ExampleHost.Host host) throws Exception {
        return host.exec("loginWithAccount", new JSONArray("[\"u@x.y\", \"pw\", {}]")).await(10);
    }

    /** Runs a command with a device id and answers its (single) result as JSON. */
    private static JSONObject json(ExampleHost.Host host, String action, JSONArray frame) throws Exception {
        return new JSONObject(host.exec(action, new JSONArray().put(ID).put(frame)).await(10).getMessage());
    }

    private static String text(ExampleHost.Host host, String action, JSONArray frame) throws Exception {
        return host.exec(action, new JSONArray().put(ID).put(frame)).await(10).getMessage();
    }

    /** Waits for the SDK event 4101 (device online/offline on the LAN) with the given state. */
    private static JSONObject deviceEvent(ExampleHost.Call events, boolean isOnline) throws Exception {
        // Each round rescans every result so far, so an event that came before this call also
        // matches. After 10 s the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (PluginResult r : events.results) {
                JSONObject e = new JSONObject(r.getMessage());
                if (e.getInt("pushType") == 4101 && e.getBoolean("isOnline") == isOnline) {
                    return e;
                }
            }
            ExampleHost.loop(0.1);
        }
        throw new AssertionError("no 4101 event with isOnline " + isOnline);
    }

    /** Logs in and scans until the background link reports the bound device online; answers the event stream. */
    private static ExampleHost.Call linked(ExampleHost.Host host) throws Exception {
        // Registered before login so that no device event can come before the listener.
        ExampleHost.Call events = host.exec("getPushType", new JSONArray());
        login(host);
        // Not awaited, because only the scan's broadcasts are needed here. The link reports
        // through events.
        host.exec("findDeviceInLanWithTimeout", new JSONArray("[3]"));
        deviceEvent(events, true);
        return events;
    }

    /** A UDP listener that counts down its latch on the first packet. */
    private static BroadcastClient.PacketListener listener(final CountDownLatch got) {
        return new BroadcastClient.PacketListener() {
            @Override
            public void onPacket(DatagramPacket datagramPacket) {
                got.countDown();
            }
        };
    }

    /** A 45-byte appliance frame (as JS builds it) with the values the pot commands read at their offsets. */
    private static JSONArray potFrame() {
        // b[1] = 44 is the length minus one. Upper-case hex is used, and the echo checks compare
        // with frame.toString(), so the answers must keep that case.
        int[] b = new int[45];
        b[0] = 0xAA;
        b[1] = 44;
        b[2] = 0xAC;
        b[9] = 0x03;
        b[18] = 24;             // production date: year in the century, month, day
        b[19] = 5;
        b[20] = 17;
        b[21] = 0x2C;           // zone id 300, low byte first
        b[22] = 0x01;
        b[23] = 1;              // time 01:02:03
        b[24] = 2;
        b[25] = 3;
        b[33] = 0x20;           // mute bit
        b[40] = 1;              // timer 1: 1 h 30 min, timer 2: 45 min
        b[41] = 30;
        b[43] = 45;
        JSONArray hex = new JSONArray();
        for (int v : b) {
            hex.put(String.format("%02X", v));
        }
        return hex;
    }

    /**
     * The methods carry letter prefixes because the class runs them in name order. SDK and
     * BroadcastClient singletons keep their state from one method to the next.
     */
    @Test
    public void a_lanScanLinksTheBoundDeviceAndCarriesItsCommands() throws Exception {
        ExampleHost.Host host = start(false);
        try {
            // The scan needs a login.
            PluginResult refused = host.exec("findDeviceInLanWithTimeout", new JSONArray("[1]")).await(5);
            assertEquals(4353, new JSONObject(refused.getMessage()).getInt("code"));

            // The event stream is opened before login so that the later online event is collected.
            ExampleHost.Call events = host.exec("getPushType", new JSONArray());
            assertEquals(0, new JSONObject(login(host).getMessage()).getInt("code"));

            ExampleHost.Call scan = host.exec("findDeviceInLanWithTimeout", new JSONArray("[5]"));
            PluginResult first = scan.await(10);
            // The scan answers in batches on one callback, so every batch but the last keeps the
            // callback.
            assertTrue(first.getKeepCallback());
            JSONObject found = new JSONObject(first.getMessage()).getJSONArray("deviceList").getJSONObject(0);
            assertEquals(ID, found.getString("deviceId"));
            assertEquals("0xAC", found.getString("deviceType"));
            assertEquals("standin_ac_0001", found.getString("deviceSsid"));
            assertEquals(host.device.sn, found.getString("deviceSn"));
            // The address the device answered from, which is the standin.host property or
            // loopback.
            assertEquals(System.getProperty("standin.host", "127.0.0.1"), found.getString("ip"));
            assertEquals("00000000000000000000000000000000", found.getString("randomNum"));
            // The timeout closes the batches with an empty list.
            long end = System.currentTimeMillis() + 8000;
            // Polls up to 8 s until the last batch no longer lists a device.
            while (scan.results.get(scan.results.size() - 1).getMessage().contains("deviceId")
                    && System.currentTimeMillis() < end) {
                ExampleHost.loop(0.1);
            }
            assertEquals(0, new JSONObject(scan.results.get(scan.results.size() - 1).getMessage())
                    .getJSONArray("deviceList").length());

            // The scan's broadcasts also reach the background link: the bound device is connected and reported online.
            assertEquals(ID, deviceEvent(events, true).getString("deviceID"));

            // The device is offline in the cloud, so the answers come over the LAN link.
            JSONArray frame = potFrame();
            JSONObject sent = json(host, "sendDataWithDeviceId", frame);
            assertEquals(0, sent.getInt("code"));
            assertEquals(frame.toString(), sent.getJSONArray("hexCmdArray").toString());
            assertEquals(300, json(host, "getPotZoneid", frame).getInt("zoneId"));
            // Integer division drops the last two digits: 2031 / 100 * 100 = 2000, so byte 24
            // reads as 2024.
            int century = Calendar.getInstance().get(Calendar.YEAR) / 100 * 100;
            assertEquals((century + 24) + "/5/17", json(host, "getPotProductionDate", frame).getString("productionDate"));
            assertEquals(1, json(host, "getMuteStatue", frame).getInt("mute"));
            JSONObject timer = json(host, "getPotTimer", frame);
            assertEquals(90, timer.getInt("timer1"));
            assertEquals(45, timer.getInt("timer2"));
            assertEquals(3723, json(host, "getPotTime", frame).getInt("time"));
            assertEquals("0", text(host, "setPotMute", frame));
            assertEquals("0", text(host, "setPotTimer", frame));
            assertEquals(frame.toString(), json(host, "getPotStatue", frame).getJSONArray("hexCmdArray").toString());
            assertEquals(frame.toString(), json(host, "stopCook", frame).getJSONArray("hexCmdArray").toString());
            assertEquals("0", text(host, "closeWifi", frame));
            assertEquals("0", text(host, "asynTimeZone", frame));
            // A reply too short for the zone id.
            JSONObject shortReply = json(host, "getPotZoneid", new JSONArray("[\"AA\",\"0A\",\"AC\",\"00\",\"00\",\"00\",\"00\",\"00\",\"00\",\"03\",\"00\"]"));
            assertEquals(-1, shortReply.getInt("code"));
            assertEquals(ID, shortReply.getString("deviceId"));

            // The device leaves the LAN: reported offline, and data no longer takes the dead link but the
            // cloud, where the device is offline too.
            host.device.stop();
            assertEquals(ID, deviceEvent(events, false).getString("deviceID"));
            // The cloud's offline error shows that the send left the dead LAN link and went
            // through the cloud.
            assertEquals(CloudServer.ERR_DEVICE_OFFLINE, json(host, "sendDataWithDeviceId", frame).getInt("code"));
        } finally {
            host.stopStandIns();
        }
    }

    @Test
    public void b_withoutLanLinkDataGoesThroughTheCloud() throws Exception {
        ExampleHost.Host host = start(true);
        host.device.stop(); // no discovery answers, so no LAN link; the cloud still reaches the device
        try {
            login(host);
            JSONArray frame = potFrame();
            JSONObject sent = json(host, "sendDataWithDeviceId", frame);
            assertEquals(0, sent.getInt("code"));
            assertEquals(frame.toString(), sent.getJSONArray("hexCmdArray").toString());
            assertEquals(300, json(host, "getPotZoneid", frame).getInt("zoneId"));

            // A device id the account does not have.
            JSONObject unknown = new JSONObject(host.exec("sendDataWithDeviceId",
                    new JSONArray().put("999").put(frame)).await(10).getMessage());
            // The code for an id the account does not have.
            assertEquals(4609, unknown.getInt("code"));
        } finally {
            host.stopStandIns();
        }
    }

    @Test
    public void c_aStatusReportIsNoErrorReport() throws Exception {
        ExampleHost.Host host = start(false);
        // Events arrive on another thread while this thread polls, hence a thread-safe list.
        final List<String> messages = new CopyOnWriteArrayList<>();
        MSmartEventListener listener = new MSmartEventListener() {
            @Override
            public void onSDKEventNotify(MSmartEvent event) {
                if (event.getEventCode() == 4100) {
                    messages.add(event.getEventMessage());
                }
            }
        };
        // Registered on the SDK singleton, so it is removed in finally; otherwise it would keep
        // firing in later methods.
        MSmartSDK.getInstance().registerSDKEventListener(listener);
        try {
            linked(host);
            host.device.pushStatus(new byte[]{1, 2, 3});
            long end = System.currentTimeMillis() + 10000;
            while (messages.isEmpty() && System.currentTimeMillis() < end) {
                ExampleHost.loop(0.1);
            }
            // Fails with an index error if no 4100 event came within 10 s. The first one must be
            // the status text.
            assertEquals("Device status data report", messages.get(0));
        } finally {
            MSmartSDK.getInstance().removeSDKEventListener(listener);
            host.stopStandIns();
        }
    }

    @Test
    public void d_packetTimestampHasTheCalendarMonth() {
        byte[] bytes = Packet.create(new byte[]{1}, (short) 0x20, 1, ID, false, false).toBytes();
        // Index 12 + 5 = 17. Calendar.MONTH counts from 0 and the packet from 1, hence the + 1.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, bytes[12 + 5]);
    }

    @Test
    public void e_packetTimestampHasTheHourOfDay() {
        TimeZone saved = TimeZone.getDefault();
        // A zone where it is 15:xx now.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "afternoon"));
        try {
            byte[] bytes = Packet.create(new byte[]{1}, (short) 0x20, 1, ID, false, false).toBytes();
            assertEquals(15, bytes[12 + 3]);
        } finally {
            // Restores the default zone so later methods see the real one.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void f_controlFrameTakesALongPayload() {
        // 120 + 11 = 131 bytes. The total passes 127, the largest positive Java byte.
        assertEquals(131, new ControlPayload((byte) 0xAC, (byte) 0, new byte[120]).encode().length);
    }

    @Test
    public void g_oneByteReplyIsNoTwoByteResult() {
        // A one-byte body is too short for a two-byte result, so parse answers null.
        assertNull(new TwoByteResult().parse(Packet.create(new byte[]{7}, (short) 0x20, 1, ID, false, false)));
    }

    @Test
    public void h_subTypeWithAHighLowByte() {
        byte[] frame = new ControlPayload((byte) 0xAC, (byte) 0, new byte[]{0, (byte) 0xAC, (byte) 0x81, 0x01}).encode();
        Packet reply = Packet.create(frame, (short) 0x8020, 1, ID, false, false);
        // 0x81 has its top bit set. Unmasked, it would sign-extend to -127 and the code would not
        // be 0x0181 = 385.
        assertEquals(0x0181, ((DeviceByteShortResult) new DeviceByteShortResult().parse(reply)).code);
    }

    @Test
    public void i_authPayloadPadsAShortDeviceId() {
        byte[] bytes = new AuthPayload("SN01", null).encode();
        // "SN01" is padded with zero bytes up to a fixed 38-byte block. A null second argument is
        // accepted.
        assertEquals(38, bytes.length);
        assertEquals("SN01", new String(bytes, 0, 4));
        assertEquals(0, bytes[4]);
    }

    @Test
    public void j_listenerAddedAfterTheFirstSendReceives() throws Exception {
        BroadcastClient client = BroadcastClient.getInstance();
        // Stopped first so the first send opens a new socket and starts receiving before any
        // listener exists.
        client.stop();
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            client.send(new DatagramPacket(new byte[]{1}, 1, InetAddress.getLoopbackAddress(), peer.getLocalPort()));
            // The peer learns the client's source address from this packet and replies to it.
            DatagramPacket request = new DatagramPacket(new byte[16], 16);
            peer.receive(request);
            CountDownLatch got = new CountDownLatch(1);
            client.addListener(listener(got));
            peer.send(new DatagramPacket(new byte[]{2}, 1, request.getSocketAddress()));
            assertTrue(got.await(3, TimeUnit.SECONDS));
        } finally {
            peer.close();
            client.stop();
        }
    }

    @Test
    public void k_portListenerAddedAgainReceives() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = peer.getLocalPort();
        // Binding and closing a socket finds a free port for the port listener.
        peer.close();
        BroadcastClient client = BroadcastClient.getInstance();
        CountDownLatch first = new CountDownLatch(1);
        BroadcastClient.PacketListener gone = listener(first);
        assertTrue(client.addPortListener(port, gone));
        // Removing the only listener and then adding a new one must make the port receive again.
        client.removePortListener(port, gone);
        CountDownLatch got = new CountDownLatch(1);
        BroadcastClient.PacketListener again = listener(got);
        assertTrue(client.addPortListener(port, again));
        DatagramSocket sender = new DatagramSocket();
        try {
            sender.send(new DatagramPacket(new byte[]{1}, 1, InetAddress.getLoopbackAddress(), port));
            assertTrue(got.await(3, TimeUnit.SECONDS));
        } finally {
            sender.close();
            // Removed in finally because the client singleton outlives this method.
            client.removePortListener(port, again);
        }
    }
}
