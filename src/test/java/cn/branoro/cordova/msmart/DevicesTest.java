package cn.branoro.cordova.msmart;

import android.os.Bundle;

import com.branoro.iot.sdk.Device;
import com.branoro.iot.sdk.EventDispatcher;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import example.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Device jobs (list, details, rename, type name, firmware, unbind as owner) through MSmart as
 * Cordova calls them, against the cloud stand-in; one run, since the SDK keeps its state per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private ExampleHost.Host host;

    /**
     * host is assigned only inside the test, so if its construction throws there is nothing to
     * stop.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.stopStandIns();
        }
    }

    /** Runs an action and returns its (only) answer's message. */
    private String call(String action, String args) throws Exception {
        // The null check turns a missing answer into a failure naming the action, instead of a
        // NullPointerException on getMessage.
        PluginResult result = host.exec(action, new JSONArray(args)).await(10);
        assertNotNull(action + " answered", result);
        return result.getMessage();
    }

    @Test
    public void devicesOfAnAccount() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        call("initSDK", "[\"app-id\", \"app-key\", \"1010\"]");
        host.cloud.addUser("owner@x.y", "pw", "Owner");
        host.cloud.putTypeName("0xAC", "Air conditioner");
        // A null device id lets the cloud assign one, which is returned and reused; the last
        // argument marks it online, checked later as isWanOnline.
        String id = host.cloud.bindDevice("owner@x.y", null, "000000P0000000Q1F0C9D153F7B80000", "0xAC", "AC", true);
        host.cloud.addFirmware(id, "wifi", "1.0", "1.1", "manual");
        // This mcu entry has no new version, so the OTA query lists one entry while the
        // current-version query lists two.
        host.cloud.addFirmware(id, "mcu", "2.0", null, null);
        String ids = "[\"" + id + "\"]";

        // Logged out: every call answers 4353 (the list and firmware calls too).
        assertEquals(4353, new JSONObject(call("getDeviceInfoArray", "[]")).getInt("code"));
        assertEquals(4353, new JSONObject(call("queryDeviceOTAState", ids)).getInt("code"));
        assertEquals("4353", call("startDeviceOTAState", ids));
        assertEquals("4353", call("queryDeviceCurrentVersion", ids));

        // Every check below depends on this login; before it the same calls answered 4353.
        assertEquals(0, new JSONObject(call("loginWithAccount", "[\"owner@x.y\", \"pw\", {}]")).getInt("code"));

        // The bind event of a configured device (as the config flow sends it), of a type the
        // type table lacks and without a name: the cloud binds it and names it from its SN.
        Device configured = new Device();
        configured.deviceSn = "000000P0000000Q1B6C9D153F7B80002";
        configured.setDeviceType("0xB6");
        Bundle extra = new Bundle();
        extra.putSerializable("device", configured);
        // Event code 16386 carries the Device in its Bundle under "device"; the returned message's
        // extras hold the same key with the id the cloud assigned.
        MSmartErrorMessage bound = EventDispatcher.getInstance().dispatch(new MSmartEvent(16386, "bind", extra));
        assertEquals(0, bound.getErrorCode());
        String hoodId = ((Device) bound.getExtras().getSerializable("device")).deviceId;
        assertTrue(host.cloud.isBound(hoodId, "owner@x.y"));
        // No name was given and 0xB6 is missing from the type table, so the cloud-side name comes
        // from the SN.
        assertEquals("00F7B8", new JSONObject(call("getDeviceInfoAndBindInfoWithDeviceId", "[\"" + hoodId + "\"]")).getString("name"));
        // Unbinding the second device here is what leaves exactly one entry in the list below.
        assertEquals("0", call("unBindDevieWithDeviceID", "[\"" + hoodId + "\"]"));

        JSONObject list = new JSONObject(call("getDeviceInfoArray", "[]"));
        assertEquals(1, list.getJSONArray("deviceList").length());
        JSONObject device = list.getJSONArray("deviceList").getJSONObject(0);
        assertEquals(id, device.getString("deviceId"));
        assertEquals("000000P0000000Q1F0C9D153F7B80000", device.getString("deviceSn"));
        assertEquals("AC", device.getString("deviceName"));
        assertTrue(device.getBoolean("isDeviceOwner"));
        assertTrue(device.getBoolean("isWanOnline"));

        assertEquals("0", call("modifyDeviceInformationWithDeviceId", "[\"" + id + "\", \"Living room\", \"south\"]"));
        // This second edit overwrites the first, so the details read back Bedroom and north.
        assertEquals("0", call("modifyDeviceMarkWithDeviceId", "[\"" + id + "\", \"Bedroom\", \"north\"]"));
        JSONObject info = new JSONObject(call("getDeviceInfoAndBindInfoWithDeviceId", ids));
        assertEquals(id, info.getString("id"));
        assertEquals("Bedroom", info.getString("name"));
        assertEquals("north", info.getString("deviceDes"));
        assertEquals("0xAC", info.getString("type"));
        // An id the account does not have answers code 4609.
        assertEquals(4609, new JSONObject(call("getDeviceInfoAndBindInfoWithDeviceId", "[\"404\"]")).getInt("code"));

        // The type is looked up as "0xac" though stored as "0xAC"; an unknown type answers 4613.
        JSONObject type = new JSONObject(call("getDeviceTypeNameWithDeviceType", "[\"0xac\"]"));
        assertEquals("Air conditioner", type.getJSONArray("array").getJSONObject(0).getString("name"));
        assertEquals(4613, new JSONObject(call("getDeviceTypeNameWithDeviceType", "[\"0xEE\"]")).getInt("code"));

        JSONArray ota = new JSONObject(call("queryDeviceOTAState", ids)).getJSONArray("list");
        assertEquals(1, ota.length());
        assertEquals("1.1", ota.getJSONObject(0).getString("newVersion"));
        assertEquals("0", call("startDeviceOTAState", ids));
        JSONArray versions = new JSONObject(call("queryDeviceCurrentVersion", ids)).getJSONArray("list");
        assertEquals(2, versions.length());
        // After the OTA start, the wifi entry reports 1.1, the version the first query offered.
        assertEquals("1.1", versions.getJSONObject(0).getString("version"));

        assertEquals("4609", call("unBindDevieWithDeviceID", "[\"404\"]"));
        // Unbinding as owner removes the binding in the cloud, which the empty list then confirms.
        assertEquals("0", call("unBindDevieWithDeviceID", ids));
        assertFalse(host.cloud.isBound(id, "owner@x.y"));
        assertEquals(0, new JSONObject(call("getDeviceInfoArray", "[]")).getJSONArray("deviceList").length());
    }
}
