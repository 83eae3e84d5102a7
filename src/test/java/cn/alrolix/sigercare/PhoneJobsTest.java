/*
 * Calls the phone-side bridge actions one by one on a launched MainActivity and checks each
 * answer's code, data or status. The actions cover clipboard copy, app and phone state queries,
 * opening settings screens, storing the language, exiting and system ringtones. Bluetooth and GPS
 * are switched through Robolectric shadows between calls, so their queries are checked both ways.
 * Answers are read as JSON with json(0) or as plain text with text(0), and error statuses are
 * compared with ERROR's ordinal.
 */
package cn.alrolix.sigercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Bridge;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    @Test
    public void copyToClipCopiesTextAndAnswersErrorWithoutIt() throws Exception {
        MainActivity a = Bridge.launch();
        assertEquals(200, Bridge.call(a, "copyToClip", "[{\"text\":\"hello\"}]").json(0).getInt("code"));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the clipboard's first item.
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Without "text" the answer is code -1, sent with an ERROR status.
        Bridge.Results missing = Bridge.call(a, "copyToClip", "[{}]");
        assertEquals(-1, missing.json(0).getInt("code"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.list.get(0).getStatus());
    }

    @Test
    public void phoneStateQueries() throws Exception {
        MainActivity a = Bridge.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1.0.0", Bridge.call(a, "getAppVersion", "[{}]").json(0).getString("data"));
        assertTrue(Bridge.call(a, "getStatusBarHeight", "[]").json(0).getInt("data") > 0);

        // Wi-Fi is switched off through the system service, and getWiFiEnabled must report false.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertFalse(Bridge.call(a, "getWiFiEnabled", "[]").json(0).getBoolean("data"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // getBleState answers 0 with Bluetooth on and -1 with it off.
        assertEquals(0, Bridge.call(a, "getBleState", "[]").json(0).getInt("data"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-1, Bridge.call(a, "getBleState", "[]").json(0).getInt("data"));

        // With permission granted, getLocationEnabled follows the GPS provider: -1 when off, 0
        // when on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(-1, Bridge.call(a, "getLocationEnabled", "[{}]").json(0).getInt("data"));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, Bridge.call(a, "getLocationEnabled", "[{}]").json(0).getInt("data"));

        assertTrue(Bridge.call(a, "getInstalledApplications", "[]").json(0).getJSONObject("data").getBoolean("weibo"));
        // manualConnectDeviceAp answers plain empty text rather than a JSON object.
        assertEquals("", Bridge.call(a, "manualConnectDeviceAp", "[{}]").text(0));
        // getDeviceIp answers the address inside data, under devIp.
        assertEquals("192.168.1.10", Bridge.call(a, "getDeviceIp", "[{}]").json(0).getJSONObject("data").getString("devIp"));
    }

    @Test
    public void settingsLanguageAndExit() throws Exception {
        MainActivity a = Bridge.launch();
        // openSettings with page "wifi" must answer 200 and start the Wi-Fi settings screen;
        // openLocationSettings starts the location settings.
        assertEquals(200, Bridge.call(a, "openSettings", "[{\"page\":\"wifi\"}]").json(0).getInt("code"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Bridge.call(a, "openLocationSettings", "[{}]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The answer is fetched but not checked; the language must land in the default shared
        // preferences under "_UserSetLanguageKey_".
        Bridge.call(a, "setLanguage", "[\"en\"]").json(0);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(a).getString("_UserSetLanguageKey_", null));

        Bridge.call(a, "exitApp", "[{}]");
        assertTrue(a.isFinishing());
    }

    @Test
    public void ringtonesListPlayAndStop() throws Exception {
        MainActivity a = Bridge.launch();
        // Listing answers 200, playing index 99 answers with an ERROR status within 5 s, and
        // stopping still answers 200.
        assertEquals(200, Bridge.call(a, "getSystemRingtones", "[{}]").json(0).getInt("code"));
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                Bridge.call(a, "playSystemRingtone", "[{\"index\":99}]").await(1, 5000).get(0).getStatus());
        assertEquals(200, Bridge.call(a, "stopSystemRingtone", "[{}]").json(0).getInt("code"));
    }
}
