package app.wificonfig;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Run after every Wi-Fi configuration attempt: returns the app to the phone's default network,
 * undoing a binding that the device-AP step may have left.
 */
public class PostConfigTask implements Runnable {
    public Activity activity;

    public PostConfigTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.bindProcessToNetwork(null);
    }
}
