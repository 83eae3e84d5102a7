/*
 * Holds one shared status, made of an int state, the mode and the chosen device, which plugin
 * calls change and which is pushed to every registered page. All public methods are synchronized
 * on the instance. Each change builds one status result and sends it to the pages in registration
 * order. toDevice and toCloud also answer their own caller with the new status before the pages
 * hear it.
 */
package state;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import util.ResultFactory;

/**
 * The app's state and whether the page talks to a device directly ("device") or to the cloud
 * ("cloud"). Registered pages get the current status when they register, then every change with
 * their callback kept open; unregistering closes a page's callback with a last answer.
 */
public class AppStateManager {

    private static final String MODE_CLOUD = "cloud";
    private static final String MODE_DEVICE = "device";

    private static final AppStateManager INSTANCE = new AppStateManager();

    /**
     * Maps a page id to its open callback. Registering an id again replaces its callback but keeps
     * that id's place in the order.
     */
    private final Map<String, CallbackContext> pages = new LinkedHashMap<>();
    private int state = 0;
    private String mode = MODE_CLOUD;
    /**
     * The args object passed to toDevice, or null in cloud mode.
     */
    private JSONObject device;

    public static AppStateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setState(int state) {
        // Setting the same state again sends nothing.
        if (this.state != state) {
            this.state = state;
            notifyPages();
        }
    }

    public synchronized void reset() {
        // Notifies only when something differs from the starting values, so resetting an already
        // reset status is silent.
        if (state != 0 || !MODE_CLOUD.equals(mode) || device != null) {
            state = 0;
            mode = MODE_CLOUD;
            device = null;
            notifyPages();
        }
    }

    public synchronized void toDevice(JSONObject args, CallbackContext callbackContext) {
        // There is no check for being in device mode already, so each call notifies the pages even
        // when nothing changed.
        mode = MODE_DEVICE;
        device = args;
        callbackContext.success(statusResult());
        notifyPages();
    }

    public synchronized void toCloud(JSONObject args, CallbackContext callbackContext) {
        mode = MODE_CLOUD;
        device = null;
        callbackContext.success(statusResult());
        notifyPages();
    }

    public synchronized void register(String pageId, CallbackContext callbackContext) {
        pages.put(pageId, callbackContext);
        // The new page gets the current status at once, with its callback kept open.
        send(callbackContext, statusResult(), true);
    }

    public synchronized void unregister(String pageId) {
        CallbackContext callbackContext = pages.remove(pageId);
        if (callbackContext != null) {
            // keepCallback false closes the page's callback. An unknown id gets no answer.
            send(callbackContext, ResultFactory.message(200, "OK"), false);
        }
    }

    private void notifyPages() {
        JSONObject result = statusResult();
        for (CallbackContext callbackContext : pages.values()) {
            send(callbackContext, result, true);
        }
    }

    private JSONObject statusResult() {
        JSONObject status = new JSONObject();
        try {
            status.put("state", state);
            status.put("mode", mode);
            if (device != null) {
                status.put("device", device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ResultFactory.withObject(200, "OK", status);
    }

    private static void send(CallbackContext callbackContext, JSONObject message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
