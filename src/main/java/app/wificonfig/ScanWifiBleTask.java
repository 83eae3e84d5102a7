/*
 * Finds nearby devices whose Wi-Fi SSID or BLE name starts with a prefix (params ssidKey, default
 * aiDM) and returns them in one Cordova result. run checks location permission and Wi-Fi, may ask
 * for Bluetooth to be turned on and then re-enters itself, and then starts two threads. One thread
 * reads Wi-Fi scan results; the other runs a 3 s BLE scan. Each side hands its list to the
 * synchronized putDevices, which replies only once both lists are present, merges them by name and
 * resets for the next pair. On completion the matched BLE devices go into the shared cache and
 * current is released.
 */
package app.wificonfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import util.ResultFactory;
import util.WifiHelper;

@SuppressLint("MissingPermission")
public class ScanWifiBleTask extends PluginTask {
    public ScanWifiBleTask(CordovaInterface cordova, JSONObject params, CallbackContext callbackContext) {
        this.cordova = cordova;
        activity = cordova.getActivity();
        this.params = params;
        this.callbackContext = callbackContext;
        wifiHelper = WifiHelper.getInstance(activity);
    }
    /**
     * Cancelling the previous task's Future interrupts it if it is running. The new task is only
     * built and made current here; it runs once something submits it.
     */
    public synchronized static PluginTask create(CordovaInterface cordova, JSONObject params, CallbackContext callbackContext) {
        PluginTask preCurrent = current;
        if(preCurrent != null) {
            preCurrent.cancelFuture();
            current = null;
        }
        current = new ScanWifiBleTask(cordova, params, callbackContext);
        return current;
    }
    public Activity activity;
    public JSONObject params;
    public CallbackContext callbackContext;

    public WifiHelper wifiHelper;
    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
        // Only request code 1 is handled. notified becomes true only for RESULT_OK, so a waiter
        // sees a cancelled activity as false.
        if(requestCode == 1) {
            synchronized (lock) {
                notified = resultCode == Activity.RESULT_OK;
                lock.notify();
            }
        }
    }
    /**
     * Wakes a waiter with notified set to true, whatever the code.
     */
    @Override
    public void onResult(int code) {
        Log.i("list ssid", "-----thread="+this.toString()+",code="+code);
        synchronized (lock) {
            Log.i("list ssid", "-----thread="+this.toString()+", about to monitor notify");
            notified = true;
            lock.notify();
        }
    }

    public String expectedAction = null;
    public int stateCode = -1;

    public Object lock = new Object();
    public boolean notified = false;

    public BluetoothAdapter bluetoothAdapter = null;
    public String currentSsid = "";
    public List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * Only API 27 (O_MR1) takes the ConnectivityManager path, which returns null unless a
     * connected active network carries extra info. Every other level reads the WifiManager SSID.
     * Quotes are stripped, so "home" becomes home.
     */
    public static String getCurrentSsid(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 ) {
                ConnectivityManager ctm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = ctm.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.isConnected() && networkInfo.getExtraInfo() != null) {
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
            return null;
        }


        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    @Override
    public void onStatusChanged(String action, int networkStatus) {
        Log.i("list ssid", "-----thread="+this.toString()+",action="+action+",networkStatus="+networkStatus);
        // Matches on the action only, ignores stateCode and leaves notified unchanged. Because
        // waitNotified resets notified to false first, a wait ended here returns false unless
        // onResult also ran.
        if(action.equals(expectedAction)) {
            Log.i("list ssid", "-----thread="+this.toString()+",statusChange notify");
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * Polls every 2 s for up to 15 checks, about 30 s. From API 28 (P) both the fine location
     * permission and the GPS provider must be on; below that only the permission counts. An
     * interrupt is printed and polling goes on.
     */
    public final boolean waitForLocationPermission() {
        // 如果是android 9>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){

            // 检测定位权限是否开启
            LocationManager lm = activity.getSystemService(LocationManager.class);

            // 没有定位权限,或者定位未开启, 等待30秒
            for(int loop = 15; loop > 0; loop--) {
                if(cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;

                try {
                    Thread.sleep(2000);
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }

        for(int loop = 15; loop > 0; loop--) {
            if(cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return true;
            try {
                Thread.sleep(2000);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void run() {
        // Each precondition failure ends with callbackContext.error and a negative code (-1
        // location, -2 Wi-Fi), before any scanning starts.
        if(!waitForLocationPermission()) {
            callbackContext.error(ResultFactory.build(-1, "没有定位权限", ""));
            return;
        }
        if(!wifiHelper.isWifiEnabled()) {
            callbackContext.error(ResultFactory.build(-2, "WiFi未开启", ""));
            return;
        }

        // bluetoothRequested lets this branch run only once: enableBluetooth sets it and then
        // re-enters run, either directly or from the thread pool after the system dialog.
        // bluetoothAdapter is assigned only in enableBluetooth, so without shouldTurnOn the BLE
        // side reports an empty list.
        if(!bluetoothRequested && params.optBoolean("shouldTurnOn", false)) {
            enableBluetooth();
            return;
        }

        // Both threads end in putDevices, and whichever finishes second triggers the reply.
        Thread listWifi = new Thread(this::listWifi);
        listWifi.start();

        Thread scanBle = new Thread(this::scanBle);
        scanBle.start();
    }

    public List<ScanResult> bleList = null;
    public List<android.net.wifi.ScanResult> wifiList = null;
    public void scanBle() {
        // Clears the shared device entry, so the cache holds nothing from earlier until putDevices
        // stores this scan's devices.
        removeData(BLE_DEVICE_KEY);

        // A missing or disabled adapter still reports an empty BLE list, so putDevices can
        // complete with Wi-Fi results alone.
        if(bluetoothAdapter == null) {
            //设备不支持蓝牙功能
            Log.i("ble","当前设备不支持蓝牙！");
            putDevices(null, new ArrayList<>(0));
            return;
        }

        boolean isBltOpen = bluetoothAdapter.isEnabled();
        if ( !isBltOpen ) {
            putDevices(null, new ArrayList<>(0));
            return;
        }

        // A fresh list for each scan, filled by the callback until stopScan hands it over.
        bleResults = new ArrayList<>(10);
        String ssidKey = params.optString("ssidKey", "aiDM");
        ScanCallback scanCallback = new ScanCallback() {
            // Names already seen are dropped, so a device that advertises many times is kept once.
            // For example, three reports named aiDM_01 add one result.
            private HashSet<String> seenNames = new HashSet<>();
            /**扫描失败*/
            @Override
            public void onScanFailed(int errorCode) {
                Log.i("ble", "scan fail:"+errorCode);
                // Reports an empty BLE list at once; the delayed stopScan still runs later.
                putDevices(null, new ArrayList<>(0));
            }

            /**
             * 扫描结果
             *
             * @param callbackType 回调类型。例如：开始扫描回调或匹配扫描回调。
             * @param result       扫描结果
             */
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Log.e("TAG","onScanResult: "+result.getDevice().getName());
                BluetoothDevice device = result.getDevice();
                if(device == null || device.getName() == null
                    || !device.getName().startsWith(ssidKey)
                    || !seenNames.add(device.getName()))  return;

                bleResults.add(result);
            }
        };

        Log.i("ble", "start scan");
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // scan ble devices
        scanner.startScan(scanCallback);

        // The stop is posted to the main looper after scanDurationMs (3000 ms), so only results
        // gathered in that window are reported.
        new Handler(Looper.getMainLooper()).postDelayed(() -> stopScan(scanner, scanCallback), scanDurationMs);
    }

    private void stopScan(BluetoothLeScanner scanner, ScanCallback callback) {
        Log.i("ble", "stop scan");
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(callback);
        }

        // Skipped when bleList is already set, for example by onScanFailed while the Wi-Fi results
        // were still pending. This keeps one scan from reporting twice in the same pairing.
        if(bleList == null) putDevices(null, bleResults);
    }

    public final int scanDurationMs = 3000;

    public JSONArray listWifi() {
        Log.i("list ssid", "-----thread=" + this.toString());

        // When openWifi returns false, the expected broadcast is recorded, but the thread only
        // sleeps 2.9 s rather than waiting on lock. It then reads scan results either way.
        if (!wifiHelper.openWifi()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                expectedAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
                stateCode = WifiManager.WIFI_STATE_ENABLED;
            } else {
                expectedAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
                stateCode = 12;
            }
            try {
                // wait a moment,
                Thread.sleep(2900);
            } catch (InterruptedException ex) {
                Log.e("TAG", "listWifi: ",  ex);
            }
        }

        Log.i("list ssid", "-----after openWifi");

        // Read before putDevices, so every merged entry carries this value as cssid.
        currentSsid = wifiHelper.getCurrentSsid();

        JSONArray array = new JSONArray();
        List<android.net.wifi.ScanResult> list = wifiHelper.getScanResults();
        if(list != null) {
            Log.i("list ssid", "-----list size=" + list.size());
            putDevices(list, null);
        } else {
            // A null scan list becomes an empty one, so the Wi-Fi side always reports.
            putDevices(new ArrayList<>(0), null);
        }
        
        return array;
    }

    public final int requestLocationCode = 1102;
    public final int requestWifiCode = 1103;
    public final int requestBluetoothCode = 1101;
    
    public boolean bluetoothRequested = false;
    public final void enableBluetooth() {
        // Set before any re-entry into run, so the shouldTurnOn branch is not taken again.
        bluetoothRequested = true;

        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if(bluetoothAdapter == null) {
            //设备不支持蓝牙功能
            Log.i("ble","当前设备不支持蓝牙！");
            run();
            return;
        }

        int state = bluetoothAdapter.getState();
        // If Bluetooth is already on or turning on, run continues on this same thread without the
        // dialog.
        if(BluetoothAdapter.STATE_ON == state || BluetoothAdapter.STATE_TURNING_ON == state) {
            run();
            return;
        }else {
            Intent adapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // Whatever the dialog returns, the task is resubmitted to Cordova's thread pool and its
        // Future is stored for cancellation. If the user declined, the adapter stays off and
        // scanBle reports no BLE devices.
        cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data){

                Log.e("startActivityForResult","onActivityResult:"+Thread.currentThread());
                setFuture(ScanWifiBleTask.this.cordova.getThreadPool().submit(ScanWifiBleTask.this));
            }
        },adapterIntent,requestBluetoothCode);
        }
        
    }
    
    /**
     * When both the GPS and network providers are off, opens the location settings with this task
     * as the result receiver. Otherwise the task is submitted at once.
     */
    public final void requestLocation() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if ( !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            cordova.startActivityForResult(this, intent, requestLocationCode);
        } else {
            setFuture(cordova.getThreadPool().submit(this));
        }
    }
    
    public final void enableWifi() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int state = wifiManager.getWifiState();

        // A Wi-Fi state of enabled or enabling needs no action.
        if(state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
            return;
        }

        // From API 29 on, this opens the Wi-Fi settings for the user; earlier levels switch Wi-Fi
        // on directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            cordova.startActivityForResult(this, intent, requestWifiCode);
        } else {
            wifiManager.setWifiEnabled(true);
        }
    }


    /**
     * Called once per side with the other argument null, and a non-null argument replaces the
     * stored list. It returns early until both lists are present, then merges them and replies.
     */
    public final synchronized void putDevices(List<android.net.wifi.ScanResult> wlist, List<ScanResult> blist) {

        if(wlist != null) this.wifiList = wlist;
        if(blist != null) this.bleList = blist;
        Log.e("TAG","putDevice: 1 wifiList = "+(wlist!=null)+" bleList = "+(blist!=null));
        if(this.bleList == null || this.wifiList == null) return;

        Log.e("TAG","putDevice: 2");

        String ssidKey = params.optString("ssidKey", "aiDM");

        Map<String, Map<String, String>> allList= new HashMap<String, Map<String, String>>(10);

        // Wi-Fi entries go in first, keyed by SSID, with devName prefixed dev_ and an empty
        // bleaddr.
        for(android.net.wifi.ScanResult result : this.wifiList) {
            if(!result.SSID.startsWith(ssidKey)) continue;
            Map<String, String> device = new HashMap<String, String>(4);
            device.put("devName", "dev_" + result.SSID);
            device.put("ssid", result.SSID);
            device.put("cssid", this.currentSsid);
            device.put("bleaddr", "");
            allList.put(result.SSID, device);
            Log.i("ble","wifi :"+ device.toString());
        }

        for(ScanResult result : this.bleList) {
            BluetoothDevice device = result.getDevice();
            if( null == device || device.getName() == null || !device.getName().startsWith(ssidKey)) continue;

            String ssid = device.getName();
            Map<String, String> map = new HashMap<String, String>(4);
            map.put("devName", ssid);
            map.put("ssid", ssid);
            map.put("bleaddr", device.getAddress());

            map.put("cssid", this.currentSsid);
            // A BLE device whose name equals a Wi-Fi SSID replaces that entry. For example, Wi-Fi
            // aiDM_01 and BLE aiDM_01 yield one entry with devName aiDM_01 and the BLE address.
            allList.remove(ssid);
            allList.put(ssid, map);
            Log.i("ble","onScanResult :"+ map.toString());
            devices.add(device);
        }
        // The same devices list object is stored each time, under BLE_DEVICE_KEY in the shared
        // cache.
        PluginTask.putData(BLE_DEVICE_KEY, devices);

        // Both outcomes go through success: code 200 with the merged array, or code 0 with empty
        // data when nothing matched.
        if(allList.size() > 0) {
            callbackContext.success(ResultFactory.buildData(200, "SUCCESS", new JSONArray(allList.values())));
        } else {
            callbackContext.success(ResultFactory.build(0, "未检索到设备", ""));
        }

        // Clears current only if no newer task has replaced this one.
        if (current == this) current = null;

        // Resetting both lists lets a later pair of reports merge again.
        this.bleList = null;
        this.wifiList = null;
    }



    /**
     * Resets notified and then waits up to timeout. Any exception, including an interrupt, is
     * swallowed, and the current notified value is returned.
     */
    public boolean waitNotified(long timeout) {
            synchronized (lock) {
                notified = false;
                try {
                    lock.wait(timeout);
                    Log.i("list ssid", "-----thread=" + this.toString() + ", monitor notify");
                }catch(Exception ex) {

                }
                return notified;
            }
    }

    public ArrayList<ScanResult> bleResults;
    /**
     * Unlike putDevices, this clears current even when another task has replaced this one.
     */
    @Override
    public void clearCurrent() {
        current = null;
    }
}
