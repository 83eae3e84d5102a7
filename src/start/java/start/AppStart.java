/*
 * Drives MainActivity under Robolectric from a script of lines, where the first word picks a
 * bridge call, a push broadcast or intent, a login answer to the entry activity, or a change to
 * the emulated phone, and the rest is its argument. After each line waitFor advances the main
 * looper with real time, feeds BLE scans, completes page loads and drains started screens. print
 * reports only what is new since its last pass, using the fields as memory of what was already
 * shown. Bridge calls keep their result lists, so results that arrive during later lines are still
 * printed under the call's name.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import cn.alrolix.sigercare.MainActivity;
import cn.alrolix.sigercare.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.devilsen.czxing.view.ScanActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetwork;

import testutil.BleDevice;
import testutil.Bridge;

/**
 * The app's start (see README): launches MainActivity as Android does, then reads the file named by
 * -Dstart.calls a line at a time (bridge calls, push deliveries, WeChat's answers and the phone's
 * state; the README lists them) and prints every result of each call, what the page is told, each
 * notification, each dialog, each permission request and each screen the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Parallel lists with one slot per bridge call: its name, its results, and how many of those
     * results print has already written.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Bridge.Results> calls = new ArrayList<>();
    private final List<Integer> printed = new ArrayList<>();
    /**
     * Devices from phone.ble lines, sent to each scan the first time waitFor sees it.
     */
    private final List<BluetoothDevice> bleDevices = new ArrayList<>();
    /**
     * Scan callbacks and notifications already handled, so each is fed or printed once.
     */
    private final Set<ScanCallback> scans = new HashSet<>();
    private final Set<Notification> notifications = new HashSet<>();
    /**
     * Last evaluated script printed; only a different one is printed again.
     */
    private String script;
    /**
     * Frame path handed to ScanActivity; null until the first phone.camera line, which also
     * registers camera "0".
     */
    private String picture;
    private AlertDialog dialog;
    /**
     * Time up to which the main looper has been advanced.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Last URL passed to the WebViewClient, starting with the one loaded at launch, so only later
     * loads are completed.
     */
    private String loaded;
    private ShadowActivity.IntentForResult request; // the permission request the user has not answered
    /**
     * Set once the finishing notice is printed so it appears only once.
     */
    private boolean finishing;
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        activity = Bridge.launch();
        loaded = shadowOf((WebView) Bridge.webView(activity).getView()).getLastLoadedUrl();
        System.out.println("started " + activity.getClass().getName());
        // Each bridge call waits up to start.wait ms, 3000 by default, for its first result.
        long wait = Long.getLong("start.wait", 3000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits once on whitespace, so "a.b [1, 2]" gives name "a.b" and argument "[1, 2]"; a
            // bare name gets "[]".
            String[] parts = line.split("\\s+", 2);
            String args = parts.length > 1 ? parts[1] : "[]";
            System.out.println("> " + line);
            if (parts[0].equals("push.intent")) { // a tapped notification of a phone maker's channel
                // The argument goes unparsed into the JMessageExtra extra of a new intent to the
                // running activity.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent().putExtra("JMessageExtra", args));
                waitFor(null, 2000);
            } else if (parts[0].startsWith("push.")) {
                Intent push = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(activity.getPackageName());
                // push.message sends the argument as a message; every other push. line is sent as
                // an opened notification with the argument as extras.
                if (parts[0].equals("push.message")) push.putExtra("kind", "message").putExtra("message", args);
                else push.putExtra("kind", "notification_opened").putExtra("extras", args);
                activity.sendBroadcast(push);
                waitFor(null, 2000);
            } else if (parts[0].equals("wechat.auth")) {
                JSONObject answer = new JSONObject(args);
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = answer.optInt("errCode");
                resp.code = answer.optString("code");
                // Without a "state" field the answer carries WXEntryActivity.nonce; errCode
                // defaults to 0 and code to an empty string.
                resp.state = answer.optString("state", WXEntryActivity.nonce);
                // A fresh entry activity is set up for each answer and its onResp is called
                // directly.
                Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
                waitFor(null, 100);
            } else if (parts[0].startsWith("phone.")) {
                // "phone.ssid Home" becomes what "ssid" with args ["Home"].
                phone(parts[0].substring(6), args.split("\\s+"));
                waitFor(null, 100);
            } else {
                Bridge.Results results = Bridge.call(activity, parts[0], args);
                names.add(parts[0]);
                // Recorded before waiting so results that come later are still printed under this
                // name.
                calls.add(results);
                printed.add(0);
                waitFor(results, wait);
            }
        }
        // A last wait lets results, pages and notifications from the final line show up.
        waitFor(null, wait);
    }

    private void phone(String what, String[] args) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Only the word "on" turns a switch on; "off" or anything else turns it off.
        boolean on = "on".equals(args[0]);
        switch (what) {
            case "grant": shadowOf(app).grantPermissions(args); break;
            case "location": shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on); break;
            case "wifi": wifi.setWifiEnabled(on); break;
            case "bluetooth": shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on); break;
            case "ssid":
                // The SSID goes into the phone's current connection info, which is stored back so
                // WifiManager reports it.
                WifiInfo info = wifi.getConnectionInfo();
                shadowOf(info).setSSID(args[0]);
                shadowOf(wifi).setConnectionInfo(info);
                break;
            case "scan":
                List<android.net.wifi.ScanResult> list = new ArrayList<>();
                for (String ssid : args) {
                    // Each argument becomes one scan result with only its SSID set.
                    android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
                    result.SSID = ssid;
                    list.add(result);
                }
                shadowOf(wifi).setScanResults(list);
                break;
            case "ble":
                // A ble line gives the name, then the MAC address; GATT connections to the device
                // go to a BleDevice built with true.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(args[1]);
                shadowOf(device).setName(args[0]);
                shadowOf(device).setGattConnectionInterceptor(new BleDevice(true));
                bleDevices.add(device);
                break;
            case "camera": // a later line changes only the picture
                if (picture == null) shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
                picture = args[0];
                break;
            case "back": // from a screen the app opened
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
                break;
            case "allow": // the user's answer on the permission dialog
            case "deny":
                if (request == null) { System.out.println("  no permission request open"); break; }
                String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // answers starts as zeros, which is PERMISSION_GRANTED, so allow also grants the
                // permissions app-wide while deny fills every answer with PERMISSION_DENIED.
                int[] answers = new int[asked.length];
                if (what.equals("allow")) shadowOf(app).grantPermissions(asked);
                else Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
                // The result goes through the who string Activity uses for permission requests, so
                // the activity's permission result handler runs with the request's code.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
                // Cleared so a second answer without a new request only prints a notice.
                request = null;
                break;
            case "network":
                for (ConnectivityManager.NetworkCallback callback
                        : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                    // Every registered network callback hears that a network with id 1 is
                    // available.
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                }
                break;
            default: System.out.println("  unknown phone line");
        }
    }

    /** Runs the main looper, shows each BLE scan the phone's devices and prints, until results has a result or the time is up. */
    private void waitFor(Bridge.Results results, long timeoutMs) throws InterruptedException {
        // The do-while runs at least one pass even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // The main looper's clock follows the real one, as on a phone.
            long now = System.currentTimeMillis();
            // Advances the looper by the real time since the last pass, so a task posted 500 ms
            // ahead runs once 500 ms have really passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                // Each scan is fed once when first seen, with every known device at RSSI -50; a
                // device added later is not sent to a scan already fed.
                if (!scans.add(scan)) continue;
                for (BluetoothDevice device : bleDevices) scan.onScanResult(1, new ScanResult(device, null, -50, 0));
            }
            WebView view = (WebView) Bridge.webView(activity).getView();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && !url.equals(loaded)) { // the WebView loads a page the app asks for
                // loaded is set first, then the page start and finish events are delivered for the
                // new URL.
                shadowOf(view).getWebViewClient().onPageStarted(view, loaded = url, null);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
            // Drains every screen started since the last pass.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                Intent next = started.intent;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    System.out.println("  permission: " + String.join(" ", next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                    // Kept as the open request for a later phone.allow or phone.deny; a newer
                    // request replaces it.
                    request = started;
                    continue;
                }
                System.out.println("  screen: " + (next.getAction() != null ? next.getAction() : next.getComponent().getClassName())
                        + (next.getData() != null ? " " + next.getData() : ""));
                // ScanActivity is set up with the picture as its frame path; other screens are
                // only printed.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ScanActivity.class.getName())) {
                    Robolectric.buildActivity(ScanActivity.class, next.putExtra(ScanActivity.EXTRA_FRAME_PATH, picture)).setup();
                }
            }
            print();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && (results == null || results.size() == 0));
        print();
    }

    private void print() {
        for (int i = 0; i < calls.size(); i++) {
            List<PluginResult> results = calls.get(i).await(0, 0);
            // Starts at the count already printed, so each result is written once; kept results
            // are marked (kept).
            for (int j = printed.get(i); j < results.size(); j++) {
                PluginResult r = results.get(j);
                System.out.println("  " + names.get(i) + ": " + PluginResult.StatusMessages[r.getStatus()]
                        + (r.getKeepCallback() ? " (kept) " : " ") + calls.get(i).text(j));
            }
            printed.set(i, results.size());
        }
        // finishing flips once, the first time the activity reports it is finishing.
        if (!finishing && (finishing = activity.isFinishing())) System.out.println("  MainActivity is finishing");
        String js = shadowOf((WebView) Bridge.webView(activity).getView()).getLastEvaluatedJavascript();
        // Only the latest evaluated script is seen, so of two scripts run within one pass only the
        // second prints.
        if (js != null && !js.equals(script)) System.out.println("  page: " + (script = js));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog prints when the latest one is a different object from the last printed.
        if (latest != null && latest != dialog) System.out.println("  dialog: " + shadowOf(dialog = latest).getMessage());
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted) {
            if (!notifications.add(n)) continue;
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
