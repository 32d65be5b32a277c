/*
 * Drives MSmart's Wi-Fi, settings-page and time-zone actions through ExampleHost.Host.exec, which
 * returns a Call whose await yields the PluginResult. Each test sets Robolectric's Wi-Fi, location
 * and activity shadows before the call it checks. Permission prompts are answered by passing the
 * activity's last requested permissions back to host.cordova.onRequestPermissionResult, and the
 * codes returned are then compared.
 */
package cn.branoro.cordova.msmart;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.provider.Settings;

import example.ExampleHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone-side actions (Wi-Fi, settings page, time zone), through MSmart as Cordova calls it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void wifiSsidAndBssid() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        // Robolectric's phone starts on mobile data: Wi-Fi reports "<unknown ssid>" and no BSSID.
        assertEquals("", host.exec("currentWifiSSID", new JSONArray()).await(5).getStrMessage());
        assertEquals("", host.exec("currentWifiBSSID", new JSONArray()).await(5).getStrMessage());

        // Once host.wifi connects the phone to a network, both actions answer with its name and
        // BSSID unchanged.
        host.wifi("Home", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]");
        assertEquals("Home", host.exec("currentWifiSSID", new JSONArray()).await(5).getStrMessage());
        assertEquals("aa:bb:cc:dd:ee:ff", host.exec("currentWifiBSSID", new JSONArray()).await(5).getStrMessage());

        // An SSID that is not UTF-8 is reported as hex without quotes, and kept whole.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // setSSID is not public API, so it is called through reflection, with a WifiSsid built
        // from bytes that are not valid UTF-8.
        ReflectionHelpers.callInstanceMethod(info, "setSSID", ReflectionHelpers.ClassParameter.from(WifiSsid.class,
                WifiSsid.fromBytes(new byte[]{(byte) 0xC4, (byte) 0xE3, (byte) 0xBA, (byte) 0xC3})));
        // The edited info is stored back on the shadow so that the next currentWifiSSID call reads
        // it.
        shadowOf(wifi).setConnectionInfo(info);
        // The four bytes come back as eight lowercase hex digits, with no quotes and none dropped.
        assertEquals("c4e3bac3", host.exec("currentWifiSSID", new JSONArray()).await(5).getStrMessage());
    }

    @Test
    public void wifiCapabilities() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        Context app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, code -12 comes back with no permission answer and no scan
        // broadcast needed.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PluginResult gpsOff = host.exec("currentWifiCapabilities", new JSONArray()).await(5);
        assertEquals(-12, new JSONObject(gpsOff.getMessage()).getInt("code"));

        // GPS on, location granted, phone on mobile data: the scan results cannot hold the current
        // network, so the answer is -7.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ExampleHost.Call offWifi = host.exec("currentWifiCapabilities", new JSONArray());
        // Running the looper first lets the pending call reach its scan before the scan-results
        // broadcast is sent. The results then lack the connected network, which gives -7.
        ExampleHost.loop(0.1);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(-7, new JSONObject(offWifi.await(5).getMessage()).getInt("code"));

        // GPS on, location not granted: the request goes to the activity, the answer comes back through Cordova.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ExampleHost.Call denied = host.exec("currentWifiCapabilities", new JSONArray());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Coarse is granted and fine denied, and this one denial is enough for code -6.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(-6, new JSONObject(denied.await(5).getMessage()).getInt("code"));

        // Granted: a scan runs; the current SSID's result answers, not a shorter SSID listed first.
        ExampleHost.Call granted = host.exec("currentWifiCapabilities", new JSONArray());
        // The new request is read before the network and scan list are set, but it is answered
        // only afterwards, so the scan sees them.
        request = shadowOf(host.activity).getLastRequestedPermission();
        host.wifi("Home", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // "Ho" is listed first and is a prefix of "Home". The expected capabilities belong to the
        // second entry, so the match must use the whole SSID and BSSID.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Ho", "11:22:33:44:55:66", "[WEP][ESS]", -40, 2437),
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        JSONObject answer = new JSONObject(granted.await(5).getMessage());
        assertEquals(0, answer.getInt("code"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", answer.getString("capabilities"));
    }

    @Test
    public void settingsPageAndSsidFormat() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host(false);
        // The answer is the string "true", and the next started activity is checked to be the
        // Wi-Fi settings screen.
        assertEquals("true", host.exec("openSettingPage", new JSONArray()).await(5).getMessage());
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());

        // The code does nothing with the formats and never answers.
        ExampleHost.Call format = host.exec("enableSSIDFormatWithFormatArray", new JSONArray("[[\"ap_%s\"]]"));
        // There is no answer to await, so the looper runs briefly and the test then checks that
        // nothing came back.
        ExampleHost.loop(0.2);
        assertTrue(format.results.isEmpty());
    }

    @Test
    public void timeZones() throws Exception {
        // The default zone is set before the host is built, and getTimeZoneIdentify reports that
        // zone's ID.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        ExampleHost.Host host = new ExampleHost.Host(false);
        assertEquals("Europe/Paris", host.exec("getTimeZoneIdentify", new JSONArray()).await(5).getStrMessage());
        // The argument is one object keyed by zone ID. The current zone's entry holds id 37, which
        // is answered as the text "37".
        PluginResult found = host.exec("getTimezoneIdByTimezoneIdentify",
                new JSONArray("[{\"Europe/Paris\": {\"id\": 37}}]")).await(5);
        assertEquals("37", found.getMessage());
        PluginResult missing = host.exec("getTimezoneIdByTimezoneIdentify",
                new JSONArray("[{\"Asia/Tokyo\": {\"id\": 60}}]")).await(5);
        // A map without the current zone, here only Asia/Tokyo, yields ERROR. getStatus returns an
        // int, so the enum's ordinal is compared.
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        // The zone ID passed in comes back unchanged.
        assertEquals("Asia/Tokyo", host.exec("getZoneIdentifyByZoneId",
                new JSONArray("[\"Asia/Tokyo\"]")).await(5).getStrMessage());
    }
}
