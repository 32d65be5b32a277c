/*
 * Robolectric tests that send account actions the way a Cordova plugin would, through
 * ExampleHost.exec with JSON argument arrays, and check the string answer each action returns.
 * host.cloud prepares users, devices and type names, and exposes sessions and user IDs for checks.
 * Some steps call the SDK managers directly instead, waiting on their callbacks through sdk and
 * into.
 */
package cn.branoro.cordova.msmart;

import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Account jobs through MSmart as Cordova calls them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ExampleHost.Host host;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost.Host(false);
        host.startStandIns();
        // initSDK must finish before any test action runs; await(5) bounds that wait.
        host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
    }

    @After
    public void tearDown() {
        // Stops what setUp started, and JUnit runs it even when the test failed.
        host.stopStandIns();
    }

    private String run(String action, String args) throws Exception {
        // Runs one action, waits up to 10 for its result and returns the message string, for
        // example "0" on success or a JSON object as text.
        return host.exec(action, new JSONArray(args)).await(10).getMessage();
    }

    /** Waits for an SDK data callback and returns its value (null on error). */
    private static <T> T sdk(AtomicReference<T> got) {
        // Polls at most 250 times with loop(0.02), a bound of 250 × 0.02 = 5 in loop's time unit.
        // On timeout the returned null makes the caller's next use fail.
        for (int i = 0; i < 250 && got.get() == null; i++) {
            ExampleHost.loop(0.02);
        }
        return got.get();
    }

    private static <T> MSmartDataCallback<T> into(final AtomicReference<T> got) {
        return new MSmartDataCallback<T>() {
            @Override
            public void onComplete(T value) {
                got.set(value);
            }

            @Override
            public void onError(MSmartErrorMessage errorMessage) {
                // An SDK error fails the test right away, carrying the error's toString text.
                throw new AssertionError(errorMessage.toString());
            }
        };
    }

    @Test
    public void registerThenLoginSyncsTypesUserAndDevices() throws Exception {
        // An earlier user under the same id: the sync must replace its stored profile.
        host.cloud.addUser("old@x.y", "pw", "Old");
        run("loginWithAccount", "[\"old@x.y\", \"pw\", {}]");
        run("logoutWithCompletion", "[]");
        host.cloud.reset();
        // Registration with matching passwords answers "0". That the second password does not end
        // up as the nickname is checked at the end.
        assertEquals("0", run("registerAccount", "[\"a@b.c\", \"pw1\", \"pw1\"]"));
        host.cloud.putTypeName("0xE1", "Dishwasher");
        String deviceId = host.cloud.bindDevice("a@b.c", null, "SN-0001", "0xE1", "Kitchen", true);

        // The server's error code reaches JavaScript as the answer.
        assertEquals("3103", run("loginWithAccount", "[\"a@b.c\", \"wrong\", {}]"));
        // Extras keys without an SDK name go out under their own name (once the null key: no answer).
        JSONObject login = new JSONObject(run("loginWithAccount",
                "[\"a@b.c\", \"pw1\", {\"kMSServerKeyPushToken\": \"tok\", \"deviceName\": \"phone\"}]"));
        // On success the answer is a JSON object whose userId is the cloud's id for the account.
        assertEquals(0, login.getInt("code"));
        assertEquals(host.cloud.userIdOf("a@b.c"), login.getString("userId"));

        // The sync after login stored the types, the user and the device list.
        JSONObject type = new JSONObject(run("getDeviceTypeNameWithDeviceType", "[\"0xE1\"]"));
        // The name comes back inside an array of objects and is read from its first element.
        assertEquals("Dishwasher", type.getJSONArray("array").getJSONObject(0).getString("name"));
        AtomicReference<Bundle> user = new AtomicReference<>();
        ((MSmartUserManager) MSmartSDK.getInstance().getSDKManager("userManager")).getUserInfo(into(user));
        // Read straight from the SDK user manager rather than through an action, with sdk waiting
        // for the callback.
        assertEquals("a@b.c", sdk(user).getString("userEmail"));
        AtomicReference<List<Bundle>> devices = new AtomicReference<>();
        ((MSmartUserDeviceManager) MSmartSDK.getInstance().getSDKManager("deviceManager")).getAllDeviceList(into(devices));
        assertEquals(1, sdk(devices).size());
        // The stored device keeps the ID returned by bindDevice and its name "Kitchen".
        assertEquals(deviceId, devices.get().get(0).getString("deviceID"));
        assertEquals("Kitchen", devices.get().get(0).getString("deviceName"));
        // The repeated password is not stored as the account's (searchable) nickname.
        assertFalse(new JSONObject(run("searchUserByLoginAccount", "[\"a@b.c\"]")).has("nickname"));
    }

    @Test
    public void accountActionsThenLogoutAndLoginWithNewPassword() throws Exception {
        host.cloud.addUser("u@x.y", "old", "Una");
        host.cloud.addUser("v@x.y", "pw", "Vic");
        // Password reset by email works without a session and answers "0".
        assertEquals("0", run("resetUserPasswordWithEmail", "[\"u@x.y\"]"));
        // Logged out: actions that need a session answer 4353.
        assertEquals("4353", run("updateSessionIdCompletion", "[]"));
        run("loginWithAccount", "[\"u@x.y\", \"old\", {}]");

        JSONObject found = new JSONObject(run("searchUserByLoginAccount", "[\"v@x.y\"]"));
        assertEquals(host.cloud.userIdOf("v@x.y"), found.getString("id"));
        assertEquals("Vic", found.getString("nickname"));
        // An unknown account answers a JSON object whose code is 3102, not a plain string.
        assertEquals(3102, new JSONObject(run("searchUserByLoginAccount", "[\"nobody@x.y\"]")).getInt("code"));
        assertEquals("0", run("updateSessionIdCompletion", "[]"));
        assertEquals("0", run("updateUserPushTokenWithPushToken", "[\"push-1\"]"));
        // JavaScript order: new password, then old.
        assertEquals("3103", run("modifyUserPassword", "[\"new\", \"wrong\"]"));
        // The wrong old password gets 3103; with the right one the change succeeds, which the
        // re-login below confirms.
        assertEquals("0", run("modifyUserPassword", "[\"new\", \"old\"]"));

        assertEquals("0", run("logoutWithCompletion", "[]"));
        // Gives the logout time to reach the cloud before its session is checked.
        ExampleHost.loop(0.5);
        assertFalse(host.cloud.hasSession("u@x.y"));
        assertEquals("4353", run("updateUserPushTokenWithPushToken", "[\"push-2\"]"));
        // After the change the old password gets 3103, while the new one logs in with code 0.
        assertEquals("3103", run("loginWithAccount", "[\"u@x.y\", \"old\", {}]"));
        assertEquals(0, new JSONObject(run("loginWithAccount", "[\"u@x.y\", \"new\", {}]")).getInt("code"));
    }

    @Test
    public void logoutDuringDeviceSyncWaitsForTheSync() throws Exception {
        host.cloud.addUser("u@x.y", "pw", "Una");
        host.cloud.bindDevice("u@x.y", null, "SN-0002", "0xE1", "Hall", true);
        run("loginWithAccount", "[\"u@x.y\", \"pw\", {}]");

        // Not awaited, so the list request is still pending when logout is sent.
        ExampleHost.Call list = host.exec("getDeviceInfoArray", new JSONArray());
        ExampleHost.Call logout = host.exec("logoutWithCompletion", new JSONArray());
        // Right after being sent, logout has produced no result yet, because it is held back until
        // the pending sync ends.
        assertEquals(0, logout.results.size());
        assertEquals("0", logout.await(10).getMessage());
        // The list is read after the deferred logout, so it answers "not logged in".
        assertEquals("{\"code\":4353}", list.await(10).getMessage());
        // Once the deferred logout has run, the SDK holds no user ID.
        assertNull(((MSmartUserManager) MSmartSDK.getInstance().getSDKManager("userManager")).getUserID());
        // A session update now answers 4353, as in the logged-out step of the previous test.
        assertEquals("4353", run("updateSessionIdCompletion", "[]"));
    }
}
