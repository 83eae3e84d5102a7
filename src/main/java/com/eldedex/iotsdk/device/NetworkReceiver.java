package com.eldedex.iotsdk.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.wificonfig.PluginTask;

/**
 * Hands each Wi-Fi broadcast that MainActivity registers it for to the current task.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PluginTask task = PluginTask.getCurrent();
        if (task != null) {
            task.onStatusChanged(intent.getAction(), intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
        }
    }
}
