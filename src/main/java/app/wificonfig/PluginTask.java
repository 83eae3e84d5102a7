/*
 * Base for Cordova plugin tasks that run as Runnables. A static current slot holds the active
 * task, and the create methods replace it after cancelling its Future. A static cache keyed by
 * name lets tasks share data such as scanned BLE devices. Subclasses receive activity results,
 * result codes and broadcast status changes through the abstract callbacks.
 */
package app.wificonfig;

import java.util.HashMap;
import java.util.concurrent.Future;

import org.apache.cordova.CordovaPlugin;

public abstract class PluginTask extends CordovaPlugin implements Runnable {
    public static PluginTask current;
    public static HashMap<String, Object> cache = new HashMap<String, Object>();

    public static Object getData(String name) {
        return cache.get(name);
    }

    public static void removeData(String name) {
        synchronized(cache) {
            cache.remove(name);
        }
    }

    public static void putData(String name, Object value) {
        synchronized(cache) {
            cache.put(name, value);
        }
    }

    public void stop() {}

    public static final String BLE_DEVICE_KEY = "bleDevice";
    public abstract void handleActivityResult(int requestCode, int resultCode);

    public abstract void onResult(int code);
    public abstract void onStatusChanged(String action, int code);

    public void clearCurrent() {
        current = null;
    }

    public Future<?> future = null;
    public static PluginTask getCurrent() { return current; }
    public void setFuture(Future<?> future) {
        this.future = future;
    }
    /**
     * Passing true interrupts the task's thread if it is running. Nothing happens if setFuture was
     * never called.
     */
    public void cancelFuture() {
        if(future != null) future.cancel(true);
    }
}
