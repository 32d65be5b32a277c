/*
 * Calls the SDK's user and device managers directly, as a library caller would once the Cordova
 * host has run initSDK, and checks their answers against the host's cloud and device objects.
 * Result turns one asynchronous SDK callback into a blocking value. Its ok and waitFor methods
 * pump the main looper through ExampleHost.loop until a callback sets done or the deadline passes,
 * so callbacks posted to the main thread get to run under Robolectric. Each test runs initSDK
 * itself before fetching a manager. b_ starts the host's servers before any call and stops them in
 * finally.
 */
package cn.branoro.cordova.msmart;

import android.os.Bundle;

import com.branoro.iot.sdk.business.model.DeviceModel;
import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;
import com.branoro.iot.sdk.openapi.common.MSmartStepDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import example.ExampleHost;

import org.json.JSONArray;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK's managers as a library caller gets them (MSmartSDK.getSDKManager), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkCallsTest {

    /** What one SDK callback reported. */
    static final class Result<T> implements MSmartStepDataCallback<T>, MSmartCallback {
        /**
         * All three fields are volatile so that values written by a callback on another thread are
         * seen by the polling loop in waitFor; each callback writes done last, so seeing done true
         * also shows data or error.
         */
        volatile T data;
        volatile MSmartErrorMessage error;
        volatile boolean done;

        /**
         * Serves MSmartStepDataCallback, while the no-argument onComplete serves MSmartCallback,
         * so one Result fits both kinds of SDK call; for the plain callback data stays null, which
         * is why those calls use Result<Void>.
         */
        @Override
        public void onComplete(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onComplete() {
            done = true;
        }

        @Override
        public void onStepChanged(int totalStep, int currentStep, Bundle extra) {
            // only the end result counts here
        }

        /**
         * An error also sets done, so waitFor stops at once instead of running out its deadline.
         */
        @Override
        public void onError(MSmartErrorMessage errorMessage) {
            error = errorMessage;
            done = true;
        }

        /** Runs the main looper until the callback came; fails on an error. */
        T ok(double seconds) {
            waitFor(seconds);
            // The error check comes before the done check so that a reported failure shows its
            // code and message rather than a bare "no callback"; with no error the message is null
            // and the assertion passes.
            assertNull(error == null ? null : error.getErrorCode() + " " + error.getErrorMessage(), error);
            assertTrue("no callback", done);
            return data;
        }

        /**
         * Polls in 0.02 s looper slices against a wall-clock deadline, e.g. seconds 2 gives end =
         * now + 2000 ms; it returns this even on timeout and asserts nothing, so a caller that
         * expects an error can read it directly.
         */
        Result<T> waitFor(double seconds) {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            while (!done && System.currentTimeMillis() < end) {
                ExampleHost.loop(0.02);
            }
            return this;
        }
    }

    /**
     * Managers are fetched from the singleton on every use; getSDKManager works only after a
     * successful initSDK and throws IllegalStateException before it.
     */
    private static MSmartUserManager users() {
        return (MSmartUserManager) MSmartSDK.getInstance().getSDKManager(MSmartSDK.USER_MANAGER_NAME);
    }

    private static MSmartUserDeviceManager devices() {
        return (MSmartUserDeviceManager) MSmartSDK.getInstance().getSDKManager(MSmartSDK.DEVICE_MANAGER_NAME);
    }

    /**
     * Each call sends a fresh getUserInfo and waits up to 5 s, so reading two keys one after the
     * other, as the relogin check does, makes two requests.
     */
    private static Bundle userInfo() {
        Result<Bundle> info = new Result<>();
        users().getUserInfo(info);
        return info.ok(5);
    }

    @Test
    public void a_configureTypeFromTheModeOfAQrCode() throws Exception {
        // Only initSDK runs here and no server is started, so these expectations rest on the QR
        // text alone.
        new ExampleHost.Host(false).exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
        MSmartUserDeviceManager devices = devices();
        // The mode is found inside a URL query.
        assertEquals(MSmartConstant.CONFIGURE_TYPE_AP, devices.getConfigureTypeByQRCode("https://qr.example/a?sn=SI01&mode=6101"));
        // Parameters split by semicolons and a mode written in hex are accepted too.
        assertEquals(MSmartConstant.CONFIGURE_TYPE_MSC, devices.getConfigureTypeByQRCode("mode=0x17D6;sn=SI01"));
        // A mode may also be a configure-type name.
        assertEquals(MSmartConstant.CONFIGURE_TYPE_ONE_AP, devices.getConfigureTypeByQRCode("sn=SI01&mode=ONE_AP"));
        // a number that is no configure type, and a "mode" that is part of another name
        assertEquals(MSmartConstant.CONFIGURE_TYPE_UNKNOWN, devices.getConfigureTypeByQRCode("mode=6103"));
        assertEquals(MSmartConstant.CONFIGURE_TYPE_UNKNOWN, devices.getConfigureTypeByQRCode("sn=SI01&submode=ap"));
    }

    @Test
    public void b_userAndDeviceCallsOfALoggedInCaller() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        // The servers start before initSDK, and the finally block stops them so that a failed
        // assertion does not leave them running for the next test.
        host.startStandIns();
        try {
            host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
            // logged out, the LAN scan reports 4353 to its callback instead of never answering
            Result<List<DeviceModel>> early = new Result<>();
            devices().scanLanDevice(1000, early);
            assertEquals(4353, early.waitFor(2).error.getErrorCode());

            host.cloud.addUser("ann@example.com", "pw1", "Ann");
            host.cloud.addUser("fred@example.com", "pw2", "Fred");
            host.device.setId("123456");
            // With a given id, bindDevice keeps it, so deviceId equals host.device.getId(); Ann
            // becomes the owner and the device starts online.
            String deviceId = host.cloud.bindDevice("ann@example.com", host.device.getId(), host.device.sn, "0xAC", "Kitchen", true);
            // Fred gets the device shared directly, without an invitation, so getDeviceUserList
            // below has one entry.
            host.cloud.shareDevice(deviceId, "fred@example.com");
            Result<Void> login = new Result<>();
            users().loginWithAccount("ann@example.com", "pw1", new Bundle(), login);
            // Login waits longer than the other calls, since the cloud accepts user/login only
            // after a fresh login id from user/login/id/get.
            login.ok(10);
            // The SDK keeps the user id from the login reply, which must match the cloud's record
            // for Ann.
            assertEquals(host.cloud.userIdOf("ann@example.com"), users().getUserID());
            assertEquals("Ann", userInfo().getString("userNickName"));

            // the order the SDK sends them in: nickname, male, age, address, phone, signature
            Result<Void> modify = new Result<>();
            users().modifyUserInfo("Annie", false, "30", "Main St 1", "555", "hello", modify);
            modify.ok(5);
            Bundle info = userInfo();
            // Male false must come back as sex "2", and the e-mail is the login account; age and
            // phone are sent but not read back here.
            assertEquals(Arrays.asList("Annie", "2", "Main St 1", "hello", "ann@example.com"), Arrays.asList(info.getString("userNickName"),
                    info.getString("userSex"), info.getString("userAddress"), info.getString("userSignature"), info.getString("userEmail")));

            File photo = File.createTempFile("photo", ".png");
            // Any non-empty bytes will do; the cloud refuses an empty upload.
            Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            Result<Bundle> upload = new Result<>();
            users().uploadUserProfilePhoto(photo.getPath(), upload);
            String url = upload.ok(5).getString("profilePicUrl");
            // The URL ends with the user's id, and the next getUserInfo must return the same URL.
            assertTrue(url, url.endsWith("/" + users().getUserID()));
            assertEquals(url, userInfo().getString("profilePicUrl"));

            // empty fields are not sent, so the server keeps them; the next login's sync brings them back
            Result<Void> blank = new Result<>();
            users().modifyUserInfo("", true, "", "", "", "", blank);
            blank.ok(5);
            users().logout();
            Result<Void> again = new Result<>();
            users().loginWithAccount("ann@example.com", "pw1", new Bundle(), again);
            again.ok(10);
            // Sex still changes, to "1" for male true, because the cloud's user/info/modify always
            // requires sex while the empty fields are skipped.
            assertEquals(Arrays.asList("Annie", "1"), Arrays.asList(userInfo().getString("userNickName"), userInfo().getString("userSex")));

            Result<Bundle> device = new Result<>();
            devices().getDeviceByID(deviceId, device);
            // Kitchen is the name given in bindDevice, and Ann is the owner because she bound it.
            assertEquals("Kitchen", device.ok(5).getString("deviceName"));
            assertTrue(device.data.getBoolean("isDeviceOwner"));
            Result<List<Bundle>> shared = new Result<>();
            devices().getDeviceUserList(deviceId, shared);
            assertEquals("fred@example.com", shared.ok(5).get(0).getString("userEmail"));

            // The reply must equal the frame byte for byte, so the host's device is expected to
            // answer with what it got; ok(10) allows for the round trip.
            byte[] frame = {(byte) 0xAA, 0x0B, (byte) 0xAC, 0, 0, 0, 0, 0, 0, 0x03, 0x41};
            Result<byte[]> reply = new Result<>();
            devices().sendDeviceData(deviceId, frame, reply);
            assertArrayEquals(frame, reply.ok(10));

            Result<List<DeviceModel>> scan = new Result<>();
            devices().scanLanDevice(3000, scan);
            // ok returns at the first callback, which must list the bound device with its id and
            // MAC.
            assertEquals(deviceId, scan.ok(5).get(0).getDeviceId());
            assertEquals("020000000001", scan.data.get(0).getDeviceMAC());
            devices().stopScanLanDevice();
            // Pumping the looper for 0.3 s lets the stopped scan call back once more; that later
            // callback replaces data, so the list checked next is the final one.
            ExampleHost.loop(0.3);
            assertTrue("a stopped scan ends with an empty list", scan.data.isEmpty());
        } finally {
            host.stopStandIns();
        }
    }
}
