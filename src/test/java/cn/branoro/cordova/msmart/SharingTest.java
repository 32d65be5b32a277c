package cn.branoro.cordova.msmart;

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
 * Sharing jobs between two accounts on one phone (invite and accept, unbind as the shared user,
 * request and grant, share list, cancel) through MSmart, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private ExampleHost.Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stopStandIns();
        }
    }

    /** Runs an action and returns its (only) answer's message. */
    private String call(String action, String args) throws Exception {
        // A null result means no answer came within 10 s.
        PluginResult result = host.exec(action, new JSONArray(args)).await(10);
        assertNotNull(action + " answered", result);
        return result.getMessage();
    }

    private void login(String account) throws Exception {
        assertEquals(0, new JSONObject(call("loginWithAccount", "[\"" + account + "\", \"pw\", {}]")).getInt("code"));
    }

    private JSONArray devices() throws Exception {
        return new JSONObject(call("getDeviceInfoArray", "[]")).getJSONArray("deviceList");
    }

    @Test
    public void shareBetweenTwoAccounts() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        call("initSDK", "[\"app-id\", \"app-key\", \"1010\"]");
        host.cloud.addUser("owner@x.y", "pw", "Owner");
        host.cloud.addUser("guest@x.y", "pw", "Guest");
        // The type name set here is changed before the owner's second login; the last check sees
        // the new one.
        host.cloud.putTypeName("0xAC", "Air conditioner");
        String id = host.cloud.bindDevice("owner@x.y", null, "000000P0000000Q1F0C9D153F7B80000", "0xAC", "AC", true);

        // The owner invites, the guest accepts and sees the device as not his own.
        login("owner@x.y");
        assertEquals("0", call("shareDeviceWithDeviceID", "[\"" + id + "\", \"guest@x.y\"]"));
        assertEquals("0", call("logoutWithCompletion", "[]"));
        login("guest@x.y");
        assertEquals("0", call("responseToShareDeviceWithDeviceID", "[\"" + id + "\", \"owner@x.y\", true]"));
        assertTrue(host.cloud.isBound(id, "guest@x.y"));
        JSONObject device = devices().getJSONObject(0);
        assertEquals(id, device.getString("deviceId"));
        // A shared device is listed for the guest but marked as not his own.
        assertFalse(device.getBoolean("isDeviceOwner"));

        // Unbinding as the shared user only ends the share; an answer with nothing pending fails.
        assertEquals("0", call("unBindDevieWithDeviceID", "[\"" + id + "\"]"));
        assertFalse(host.cloud.isBound(id, "guest@x.y"));
        assertTrue(host.cloud.isBound(id, "owner@x.y"));
        assertEquals(0, devices().length());
        // "3205" when there is no pending share to answer.
        assertEquals("3205", call("responseToShareDeviceWithDeviceID", "[\"" + id + "\", \"owner@x.y\", true]"));

        // The guest asks, the owner grants, lists and cancels the share.
        assertEquals("0", call("requestDeviceShareWithDeviceId", "[\"" + id + "\", \"please\"]"));
        assertEquals("0", call("logoutWithCompletion", "[]"));
        // The rename is only seen after the owner's next login refreshes the type names.
        host.cloud.putTypeName("0xAC", "Aircon");
        login("owner@x.y");
        assertEquals("0", call("requestDeviceShareResponseWithDeviceId", "[\"" + id + "\", \"guest@x.y\", true]"));
        JSONArray users = new JSONObject(call("getShareUserListByDeviceIds", "[[\"" + id + "\"]]")).getJSONArray("users");
        assertEquals(1, users.length());
        assertEquals("guest@x.y", users.getJSONObject(0).getString("userEmail"));
        assertEquals("0", call("cancelShareDeviceWithDeviceID", "[\"" + id + "\", \"guest@x.y\"]"));
        assertFalse(host.cloud.isBound(id, "guest@x.y"));
        assertEquals(0, new JSONObject(call("getShareUserListByDeviceIds", "[[\"" + id + "\"]]")).getJSONArray("users").length());

        // The second login of the owner refreshed the type names.
        JSONObject type = new JSONObject(call("getDeviceTypeNameWithDeviceType", "[\"0xAC\"]"));
        assertEquals("Aircon", type.getJSONArray("array").getJSONObject(0).getString("name"));
    }

    /** Device ids given as numbers are read like strings. */
    @Test
    public void shareListTakesNumericDeviceIds() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        call("initSDK", "[\"app-id\", \"app-key\", \"1010\"]");
        host.cloud.addUser("owner@x.y", "pw", "Owner");
        String id = host.cloud.bindDevice("owner@x.y", null, "000000P0000000Q1F0C9D153F7B80001", "0xAC", "AC", true);
        login("owner@x.y");
        // The id is inserted without quotes, so it reaches the plugin as a JSON number.
        assertEquals(0, new JSONObject(call("getShareUserListByDeviceIds", "[[" + id + "]]")).getJSONArray("users").length());
    }
}
