package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's Wi-Fi as the provisioning tasks use it: one instance on the application context.
 */
public class WifiHelper {
    private static WifiHelper instance;

    public WifiManager wifiManager;
    private final Context context;
    // Network ids that connect added, by SSID, so removeNetwork can forget them.
    private final Map<String, Integer> addedNetworks = new HashMap<>();

    private WifiHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WifiHelper(app);
        }
        return instance;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * True when Wi-Fi is on. Otherwise asks Android to switch it on (Android 10 and later refuse
     * this to most apps) and returns false.
     */
    public boolean openWifi() {
        if (wifiManager.isWifiEnabled()) {
            return true;
        }
        wifiManager.setWifiEnabled(true);
        return false;
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * The SSID the phone is connected to, without quotes; null when it is on none.
     */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }

    /**
     * Asks Android to join the network with this passphrase (from Android 10 on, suggests it);
     * returns whether it accepted.
     */
    public boolean connect(String ssid, String pwd) {
        if (pwd == null || pwd.isEmpty()) {
            return connect(ssid);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return suggest(new WifiNetworkSuggestion.Builder().setSsid(ssid).setWpa2Passphrase(pwd));
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        return join(ssid, config);
    }

    /**
     * Asks Android to join the open network (from Android 10 on, suggests it); returns whether it
     * accepted.
     */
    public boolean connect(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return suggest(new WifiNetworkSuggestion.Builder().setSsid(ssid));
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return join(ssid, config);
    }

    /**
     * From Android 10 on apps may not add networks; the phone joins a suggested one by itself. A
     * suggestion the phone already holds counts as taken.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean suggest(WifiNetworkSuggestion.Builder suggestion) {
        int status = wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion.build()));
        return status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
                || status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE;
    }

    private boolean join(String ssid, WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        synchronized (addedNetworks) {
            addedNetworks.put(ssid, netId);
        }
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * Forgets the network that connect added for this SSID.
     */
    public void removeNetwork(String ssid) {
        Integer netId;
        synchronized (addedNetworks) {
            netId = addedNetworks.remove(ssid);
        }
        if (netId != null) {
            wifiManager.removeNetwork(netId);
        }
    }

    /**
     * Asks ConnectivityManager for the Wi-Fi network with this SSID (and passphrase when pwd is not
     * null); the callback hears when it is available.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void requestNetwork(Context context, String ssid, String pwd, ConnectivityManager.NetworkCallback callback) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (pwd != null) {
            specifier.setWpa2Passphrase(pwd);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, callback);
    }
}
