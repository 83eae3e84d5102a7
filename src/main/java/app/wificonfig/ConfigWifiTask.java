package app.wificonfig;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import state.AppStateManager;
import util.NetUtil;
import util.WifiHelper;

public class ConfigWifiTask extends PluginTask {
    public Activity activity;
    public JSONObject params;
    public CallbackContext callbackContext;

    public WifiHelper wifiHelper;
    public ConfigWifiTask(Activity activity, JSONObject params, CallbackContext callbackContext) {
        this.activity = activity;
        this.params = params;
        this.callbackContext = callbackContext;
        wifiHelper = WifiHelper.getInstance(activity);
    }

    /**
     * Only one task is current at a time. The previous task's future is cancelled with interrupt
     * before this one replaces it, and current is static in PluginTask, so this also cancels a
     * running scan task.
     */
    public synchronized static PluginTask create(Activity activity, JSONObject params, CallbackContext callbackContext) {
        PluginTask preCurrent = current;
        if(preCurrent != null) {
            preCurrent.cancelFuture();
            current = null;
        }
        current = new ConfigWifiTask(activity, params, callbackContext);
        return current;
    }

    public Object lock = new Object();
    public boolean notified = false;
    public int pendingCode = -1;

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {

    }

    @Override
    public void onResult(int code) {
        synchronized (lock) {
            notified = true;
            lock.notify();
        }
    }

    public String expectedAction = null;
    public int stateCode = -1;

    /**
     * Wakes the waiter with notified set when the broadcast is the expected action and state.
     */
    @Override
    public void onStatusChanged(String action, int code) {
        if(action.equals(expectedAction) && code == stateCode) {
            synchronized (lock) {
                notified = true;
                lock.notify();
            }
        }
    }

    public void sendCode(int code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rescode", code);
        } catch(Exception e) {

        }
        NetUtil.send(callbackContext, false, obj.toString());
    }
    /**
     * Blocks its thread for up to 10 s per enable attempt, 60 s of SSID polling and a 10 s settle
     * pause. Codes: 20 enable timeout, 21 connect refused, 22 SSID not seen, 10 missing parameter,
     * location permission refused or interrupt, 123 success.
     */
    public void connectWifi() {
        while(!wifiHelper.openWifi()) {
            expectedAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
            stateCode = WifiManager.WIFI_STATE_ENABLED;
            // Wi-Fi enabling is retried while the wait ends through onResult or the Wi-Fi enabled
            // broadcast. A 10 s timeout returns false and ends with code 20.
            if(waitNotified(10000)) continue;
            // open wifi timeout
            sendCode(20);
            return;
        }

        try {
            String wifiSsid = params.getString("wifiSsid");
            String wifiPwd = params.getString("wifiPwd");
            boolean connected = wifiHelper.connect(wifiSsid, wifiPwd);
            if(!connected) {
                // connect fail
                sendCode(21);
                return;
            }

            // wait connected
            int loop = 0;
            for(; loop < 60; loop++) {
                String curSsid = wifiHelper.getCurrentSsid();
                if(wifiSsid.equals(curSsid)) break;
                Thread.sleep(1000);
            }

            // all 60 checks missed
            if(loop >= 60) {
                // wait connected timeout
                sendCode(22);
                return;
            }

            Thread.sleep(10000);

        } catch (Exception e) {
            // A missing wifiSsid or wifiPwd (JSONException) and an interrupt from cancelFuture
            // both end here with code 10.
            sendCode(10);
            return;
        }


        // success
        sendCode(123);
        AppStateManager.getInstance().setState(1);
    }

    /**
     * Below API 29 this returns at once without sending any code. Permission is asked for and its
     * answer awaited up to 60 s; a refusal, no answer or an interrupt ends with code 10. openWifi
     * is retried at most 15 s apart until Wi-Fi is on or the task is interrupted (code 10).
     */
    public void connectWifiWithLocation() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        Log.i("ConfigWifiTask", "-----thread=" + toString());

        while(true) {
            boolean ok = NetUtil.requestLocationPermission(activity);
            if(ok) break;
            if(!waitNotified(60000) || !NetUtil.checkLocationPermission(activity)) {
                sendCode(10);
                return;
            }
        }

        Log.i("ConfigWifiTask", "-----after requestLocationPermission");

        while(true) {
            boolean ok = wifiHelper.openWifi();
            if(ok) break;

            expectedAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
            stateCode = WifiManager.WIFI_STATE_ENABLED;
            waitNotified(15000);
            if(Thread.currentThread().isInterrupted()) {
                sendCode(10);
                return;
            }
        }

        Log.i("ConfigWifiTask", "-----after openWifi");

        try {
            String wifiSsid = params.getString("wifiSsid");
            String wifiPwd = params.getString("wifiPwd");
            boolean connected = wifiHelper.connect(wifiSsid, wifiPwd);
            if(!connected) {
                // connect fail
                sendCode(21);
                return;
            }

            // wait connected
            int loop = 0;
            for(; loop < 60; loop++) {
                String curSsid = wifiHelper.getCurrentSsid();
                if(wifiSsid.equals(curSsid)) break;
                Thread.sleep(1000);
            }

            // all 60 checks missed
            if(loop >= 60) {
                // wait connected timeout
                sendCode(22);
                return;
            }

            Thread.sleep(3000);

        } catch (Exception e) {
            sendCode(10);
            return;
        }

        // success
        sendCode(0);

    }

    /**
     * Resets notified before waiting, so only an onResult or an expected status change during this
     * wait counts. Returns false on timeout, or on interrupt, which stays set on the thread.
     */
    public boolean waitNotified(long timeout) {
            synchronized (lock) {
                notified = false;
                try {
                    lock.wait(timeout);
                }catch(InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return notified;
            }
    }

    @Override
    public void run() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiWithLocation();
        } else {
            connectWifi();
        }

        // Runs on every outcome, including the early returns after a failure code.
        new Thread(new PostConfigTask(activity)).start();
        clearCurrent();
    }

    @Override
    public void clearCurrent() {
        if (current == this) current = null;
    }
}
