/*
 * Runs an AP-mode configuration through startConfigureDevice the way a library caller would,
 * passing the router's ScanResult read from Robolectric's WifiManager. The phone's Wi-Fi table
 * gets a router and the device's access point. The device is placed on its own network and linked
 * to the host's cloud. After login, the call must end with the device bound to the user and
 * holding the router's SSID.
 */
package cn.branoro.cordova.msmart;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.MSmartSDK;
import com.branoro.iot.sdk.openapi.MSmartUserDeviceManager;
import com.branoro.iot.sdk.openapi.MSmartUserManager;
import com.branoro.iot.sdk.openapi.common.MSmartConstant;

import example.ExampleHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PhoneWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** startConfigureDevice(ScanResult, ...) as a library caller uses it: the router's scan result. */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigureTest {

    @Test
    public void configureANewDeviceFromTheRoutersScanResult() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        host.startStandIns();
        try {
            host.exec("initSDK", new JSONArray("[\"app-id\", \"app-key\", \"1010\"]")).await(5);
            MSmartSDK sdk = MSmartSDK.getInstance();
            host.cloud.addUser("cy@example.com", "pw3", "Cy");
            SdkCallsTest.Result<Void> login = new SdkCallsTest.Result<>();
            ((MSmartUserManager) sdk.getSDKManager(MSmartSDK.USER_MANAGER_NAME))
                    .loginWithAccount("cy@example.com", "pw3", new Bundle(), login);
            login.ok(10);
            PhoneWifi phone = host.phoneWifi;
            // The router carries the password that startConfigureDevice is given; the device's
            // access point has its own key.
            phone.put("HomeNet", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", "home-pass");
            phone.put(host.device.ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", "12345678");
            // Joining the router first means the phone starts on the home network.
            phone.join("HomeNet");
            // The device starts on its own access point, with the host's cloud set on it.
            host.device.network = host.device.ssid;
            host.device.cloud = host.cloud;
            host.device.udpVersion = 0;
            phone.addDevice(host.device);
            // Gives the phone's Wi-Fi time to publish scan results before getScanResults reads
            // them.
            ExampleHost.loop(0.3);
            ScanResult router = null;
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            for (ScanResult result : wifi.getScanResults()) {
                // Keeps the last result whose SSID is HomeNet; router stays null when none is
                // found.
                router = "HomeNet".equals(result.SSID) ? result : router;
            }
            Bundle extras = new Bundle();
            extras.putString("secretKeySet", "secret");
            extras.putString("deviceName", "My pot");
            SdkCallsTest.Result<Bundle> config = new SdkCallsTest.Result<>();
            ((MSmartUserDeviceManager) sdk.getSDKManager(MSmartSDK.DEVICE_MANAGER_NAME))
                    .startConfigureDevice(router, "home-pass", MSmartConstant.CONFIGURE_TYPE_AP, host.device.ssid, extras, config);
            // Configuration runs in several steps, hence the 40 s wait; the returned deviceID must
            // then be bound to Cy on the cloud.
            Bundle added = config.ok(40);
            assertTrue(host.cloud.isBound(added.getString("deviceID"), "cy@example.com"));
            // routerSsid shows which network the device was told to join.
            assertEquals("HomeNet", host.device.routerSsid);
        } finally {
            host.stopStandIns();
        }
    }
}
