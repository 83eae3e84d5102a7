/*
 * Exercises the provisioning actions listDeviceAp, connectDeviceAp over UDP and over BLE,
 * stopConfig, connectWifi, listWifiDevices, changeWifi and getCurrentWiFiSSID. Before each test,
 * phone() prepares the phone: location and Bluetooth permissions granted, GPS and Bluetooth on,
 * and Wi-Fi connected to "home". Many actions answer from worker threads, so the tests wait
 * against deadlines, idle the main looper, or find worker threads by their stack traces to
 * interrupt them or to know they are blocked. PluginTask keeps a static current task and a static
 * cache that the BLE tests seed. clear() empties both, along with the device address property, so
 * none of it reaches the next test.
 */
package app.wificonfig;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.*;
import android.provider.Settings;
import androidx.test.platform.app.InstrumentationRegistry;
import ble.BleUuids;
import cn.alrolix.sigercare.MainActivity;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import testutil.BleDevice;
import testutil.Bridge;
import testutil.Bridge.Results;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    WifiManager wifi;
    ConnectivityManager cm;
    BluetoothAdapter bt;
    /**
     * Launched last in phone(), after the services and permissions are set up.
     */
    MainActivity a;

    @Before
    public void phone() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granted up front; tests that need a refusal deny fine location again themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi = app.getSystemService(WifiManager.class);
        cm = app.getSystemService(ConnectivityManager.class);
        bt = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(true);
        // The connected SSID "home" is what the listings report as cssid and what
        // getCurrentWiFiSSID returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        a = Bridge.launch();
    }

    @After
    public void clear() {
        // Set only by the UDP test, to point connectDeviceAp at a local socket.
        System.clearProperty("deviceAp.address");
        PluginTask.current = null;
        PluginTask.cache.clear();
    }

    /**
     * Only SSID is set; every other field keeps its default.
     */
    static ScanResult ap(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        return r;
    }

    /**
     * The name given here is what the BLE listing shows as devName, as the listing test expects
     * for aiDM_b1.
     */
    BluetoothDevice device(String name, String addr) {
        BluetoothDevice d = bt.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * Wi-Fi finds aiDM_w1, other and aiDM_b1; BLE finds aiDM_b1 and lamp. Only names containing
     * the key survive, and the expected set has exactly two entries. One is aiDM_w1, found only by
     * Wi-Fi, as dev_aiDM_w1 with an empty bleaddr. The other is aiDM_b1, once, as the BLE device
     * with its address and not also as dev_aiDM_b1.
     */
    @Test
    public void listDeviceApMergesWifiAndBleDevicesNamedByKey() throws Exception {
        shadowOf(wifi).setScanResults(Arrays.asList(ap("aiDM_w1"), ap("other"), ap("aiDM_b1")));
        Results r = Bridge.call(a, "listDeviceAp", "[{\"ssidKey\":\"aiDM\",\"shouldTurnOn\":true}]");
        ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
        // One 5 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 5000;
        while (scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        // Every registered callback gets both results, so the test does not depend on how many
        // scans the action started.
        for (android.bluetooth.le.ScanCallback cb : scanner.getScanCallbacks()) {
            cb.onScanResult(1, new android.bluetooth.le.ScanResult(device("aiDM_b1", "AA:BB:CC:DD:EE:01"), null, -50, 0));
            cb.onScanResult(1, new android.bluetooth.le.ScanResult(device("lamp", "AA:BB:CC:DD:EE:02"), null, -50, 0));
        }
        while (r.size() == 0 && System.currentTimeMillis() < end) { // the scan stops 3 s (looper time) on
            // Each pass moves looper time by 500 ms, so the 3 s stop is reached after about six
            // passes.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        JSONObject res = r.json(0);
        assertEquals(200, res.getInt("code"));
        Map<String, JSONObject> byName = new HashMap<>();
        JSONArray data = res.getJSONArray("data");
        // Keyed by devName, so the order of the answer does not matter.
        for (int i = 0; i < data.length(); i++) byName.put(data.getJSONObject(i).getString("devName"), data.getJSONObject(i));
        assertEquals(byName.keySet(), new HashSet<>(Arrays.asList("dev_aiDM_w1", "aiDM_b1")));
        assertEquals("", byName.get("dev_aiDM_w1").getString("bleaddr"));
        assertEquals("AA:BB:CC:DD:EE:01", byName.get("aiDM_b1").getString("bleaddr"));
        assertEquals("home", byName.get("aiDM_b1").getString("cssid"));
    }

    @Test
    public void listDeviceApRefusesWithWifiOffOrWithoutLocation() throws Exception {
        // With Wi-Fi off and location granted, the action answers -2 straight away.
        wifi.setWifiEnabled(false);
        assertEquals(-2, Bridge.call(a, "listDeviceAp", "[{}]").json(0).getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Wi-Fi is still off here, so the expected -1 also shows that the missing location
        // permission decides the answer before the Wi-Fi state does.
        Results r = Bridge.call(a, "listDeviceAp", "[{}]");
        // The task polls 15 times 2 s apart; interrupting each sleep plays the 30 s out quickly.
        long end = System.currentTimeMillis() + 10000;
        while (r.size() == 0 && System.currentTimeMillis() < end) {
            // Each interrupt only ends the sleep in progress, so the search through live threads
            // repeats on every 20 ms pass until the answer arrives.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (Arrays.toString(t.getStackTrace()).contains("waitForLocationPermission")) t.interrupt();
            }
            r.await(1, 20);
        }
        assertEquals(-1, r.json(0).getInt("code"));
    }

    @Test
    public void connectDeviceApSendsByUdpOnTheDeviceNetworkAndAnswersItsReply() throws Exception {
        // Receives what the action sends to the device: bound to loopback on a free port, with a 5
        // s receive timeout so a missing message fails the test instead of hanging it.
        try (DatagramSocket dev = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            dev.setSoTimeout(5000);
            System.setProperty("deviceAp.address", "127.0.0.1:" + dev.getLocalPort());
            Results r = Bridge.call(a, "connectDeviceAp", "[{\"ssid\":\"aiDM_w1\",\"bleaddr\":\"\",\"message\":\"cfg\"}]");
            long end = System.currentTimeMillis() + 5000;
            while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
            // The message is expected only after the requested network is reported available; it
            // must equal the "message" argument.
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(5));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            dev.receive(p);
            assertEquals("cfg", new String(p.getData(), 0, p.getLength()));
            // Replies to the sender's own address and port; the bridge must pass "ok:1" back
            // unchanged.
            dev.send(new DatagramPacket("ok:1".getBytes(), 4, p.getSocketAddress()));
            assertEquals("ok:1", r.text(0));
        }
    }

    /**
     * Lets BleDevice answer the GATT connection and seeds PluginTask's cache under BLE_DEVICE_KEY
     * with a mutable list holding the device, so connectDeviceAp can find it by its bleaddr.
     */
    Results bleConfig(BleDevice dev, String message) throws Exception {
        BluetoothDevice d = device("aiDM_b1", "AA:BB:CC:DD:EE:01");
        shadowOf(d).setGattConnectionInterceptor(dev);
        PluginTask.putData(PluginTask.BLE_DEVICE_KEY, new ArrayList<>(Collections.singletonList(d)));
        JSONObject arg = new JSONObject().put("ssid", "aiDM_b1").put("bleaddr", d.getAddress()).put("message", message);
        return Bridge.call(a, "connectDeviceAp", "[" + arg + "]");
    }

    /**
     * The message grows to 402 characters: 22 for the prefix, 54 rounds of "secret-" to reach 400,
     * then the closing 2. That is far more than one 244-byte write, so it must go out in several
     * frames and come back whole as "got".
     */
    @Test
    public void connectDeviceApSendsFramesOverBleAndAnswersTheDeviceResult() throws Exception {
        StringBuilder msg = new StringBuilder("{\"ssid\":\"home\",\"pwd\":\"");
        while (msg.length() < 400) msg.append("secret-");
        msg.append("\"}");
        BleDevice dev = new BleDevice(true);
        Results r = bleConfig(dev, msg.toString());
        r.await(1, 10000);
        JSONObject params = r.json(0).getJSONObject("params");
        assertEquals(4, params.getInt("code"));
        assertEquals(msg.toString(), params.getString("got"));
        // The 244 is the 247-byte MTU minus the 3-byte ATT header.
        assertTrue(dev.longest <= 244); // one write with MTU 247
        // The notify descriptor must hold ENABLE_NOTIFICATION_VALUE, so the action must have
        // switched notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, dev.gatt.getService(BleUuids.SERVICE_UUID)
                .getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID).getDescriptor(BleUuids.NOTIFY_DESCRIPTOR_UUID).getValue());
        // Stops BleDevice's radio executor so its threads do not outlive the test.
        dev.radio.shutdownNow();
    }

    /**
     * The connection attempt fails with status 133 and STATE_DISCONNECTED 50 ms after connectGatt.
     * The action must close that GATT and move to the Wi-Fi flow, seen as exactly one network
     * request.
     */
    @Test
    public void aFailedBleConnectionIsClosedAndTheWifiFlowStartsAtOnce() throws Exception {
        BluetoothDevice d = device("aiDM_b1", "AA:BB:CC:DD:EE:01");
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(d).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            BluetoothGattCallback app = shadowOf(g).getGattCallback();
            // Scheduled on its own thread, so the failure arrives after connectGatt has returned.
            Executors.newSingleThreadScheduledExecutor().schedule(
                    () -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED), 50, TimeUnit.MILLISECONDS);
        });
        PluginTask.putData(PluginTask.BLE_DEVICE_KEY, new ArrayList<>(Collections.singletonList(d)));
        Bridge.call(a, "connectDeviceAp", "[{\"ssid\":\"aiDM_b1\",\"bleaddr\":\"" + d.getAddress() + "\",\"message\":\"cfg\"}]");
        long end = System.currentTimeMillis() + 5000;
        // Idling the bridge each pass lets the action's main-thread work run while the test waits
        // for the network request.
        while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Bridge.idle();
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertTrue(shadowOf(gatt[0]).isClosed());
    }

    /**
     * Runs a BLE exchange until BleDevice's lastAcked latch opens. stopConfig must then clear the
     * current task, close the GATT and leave the original call unanswered.
     */
    @Test
    public void stopConfigEndsARunningTask() throws Exception {
        BleDevice dev = new BleDevice(false);
        Results r = bleConfig(dev, "cfg");
        long end = System.currentTimeMillis() + 10000;
        while (!dev.lastAcked.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) Bridge.idle();
        Thread.sleep(100);
        Bridge.call(a, "stopConfig", "[]");
        while (PluginTask.getCurrent() != null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertNull(PluginTask.getCurrent());
        assertTrue(shadowOf(dev.gatt).isClosed());
        assertEquals(0, r.await(1, 200).size());
        dev.radio.shutdownNow();
    }

    @Test
    public void connectWifiAnswers0OnTheNetworkAnd21WhenRefused() throws Exception {
        // Bound before the call, so the wait below shows that the process binding is cleared after
        // the task answers.
        cm.bindProcessToNetwork(ShadowNetwork.newInstance(5));
        Results r = Bridge.call(a, "connectWifi", "[{\"wifiSsid\":\"home\",\"wifiPwd\":\"secret\"}]");
        r.await(1, 10000);
        assertEquals(0, r.json(0).getInt("rescode"));
        // The added suggestion must carry the SSID and password from the arguments.
        WifiNetworkSuggestion suggested = wifi.getNetworkSuggestions().get(0);
        assertEquals("home", suggested.getSsid());
        assertEquals("secret", suggested.getPassphrase());
        long end = System.currentTimeMillis() + 2000;
        while (cm.getBoundNetworkForProcess() != null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertNull(cm.getBoundNetworkForProcess());

        // With suggestions refused, a new network answers 21.
        shadowOf(wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED);
        assertEquals(21, Bridge.call(a, "connectWifi", "[{\"wifiSsid\":\"cafe\",\"wifiPwd\":\"x\"}]").json(0).getInt("rescode"));
    }

    /** Waits until a connectWifi task waits for the user's answer on location. */
    static void awaitLocationAnswerWait() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (t.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.toString(t.getValue()).contains("waitNotified")) return;
            }
        }
    }

    /**
     * With location denied, each call blocks waiting for the user's answer. The second call
     * replaces the first, which answers 10. A denial sent to the activity ends the second call
     * with 10, and stopConfig ends a third with 10.
     */
    @Test
    public void connectWifiAnswers10WhenReplacedDeniedOrStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String arg = "[{\"wifiSsid\":\"home\",\"wifiPwd\":\"secret\"}]";
        Results replaced = Bridge.call(a, "connectWifi", arg);
        awaitLocationAnswerWait();
        Results denied = Bridge.call(a, "connectWifi", arg);
        assertEquals(10, replaced.json(0).getInt("rescode"));
        Thread.sleep(200); // the replaced task ends, leaving the new one current
        // The denial goes through the activity's own permission callback.
        a.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(10, denied.json(0).getInt("rescode"));

        Results stopped = Bridge.call(a, "connectWifi", arg);
        awaitLocationAnswerWait();
        Bridge.call(a, "stopConfig", "[]");
        assertEquals(10, stopped.json(0).getInt("rescode"));
    }

    /**
     * Runs connectWifi on the test's own thread with Wi-Fi off and suggestions refused. Once that
     * thread is in a timed wait, a WIFI_STATE_ENABLED broadcast must let it go on to the refused
     * network and answer 21.
     */
    @Test
    public void connectWifiBelowAndroid10GoesOnWhenWifiComesOn() throws Exception {
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED);
        Results r = new Results(Bridge.webView(a));
        // create returns the general task type, hence the cast.
        ConfigWifiTask task = (ConfigWifiTask) ConfigWifiTask.create(a, new JSONObject().put("wifiSsid", "cafe").put("wifiPwd", "x"), r);
        Thread t = new Thread(task::connectWifi);
        t.start();
        // Waits up to 5 s for the worker to reach its timed wait before broadcasting.
        for (long end = System.currentTimeMillis() + 5000; t.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end; ) Thread.sleep(10);
        a.sendBroadcast(new android.content.Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(21, r.json(0).getInt("rescode")); // Wi-Fi came on; the phone then refused the network
    }

    /**
     * Calls listWifiDevices on the plugin directly with its own Results, not through the bridge.
     * Of the two scanned networks only aiDM_w1 matches the key, and it comes back as dev_aiDM_w1
     * with the connected SSID as cssid.
     */
    @Test
    public void listWifiDevicesListsScannedNetworksNamedByKey() throws Exception {
        shadowOf(wifi.getConnectionInfo()).setLinkSpeed(54);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("other"), ap("aiDM_w1")));
        Results r = new Results(Bridge.webView(a));
        ((com.eldedex.common.plugins.jsbridge.jsBridgePlugin) Bridge.plugin(a)).listWifiDevices(new JSONObject().put("ssidKey", "aiDM"), r);
        // The answer's text is itself the JSON array.
        JSONArray devices = new JSONArray(r.text(0));
        assertEquals(1, devices.length());
        assertEquals("dev_aiDM_w1", devices.getJSONObject(0).getString("devName"));
        assertEquals("home", devices.getJSONObject(0).getString("cssid"));
    }

    @Test
    public void changeWifiAndGetCurrentWiFiSsidGiveTheSsid() throws Exception {
        assertEquals("home", Bridge.call(a, "getCurrentWiFiSSID", "[]").json(0).getString("data"));
        // changeWifi opens the Wi-Fi settings and answers the SSID only after the activity
        // resumes.
        Results r = Bridge.call(a, "changeWifi", "[{}]");
        long end = System.currentTimeMillis() + 5000;
        while (r.size() == 0 && System.currentTimeMillis() < end) {
            if (shadowOf(a).peekNextStartedActivity() != null) { // back from the settings screen
                assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).peekNextStartedActivity().getAction());
                // peekNextStartedActivity leaves the intent in place, so the activity is resumed
                // on every 100 ms pass until the answer arrives.
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
            }
            r.await(1, 100);
        }
        assertEquals("home", r.json(0).getString("data"));
    }
}
