package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.alrolix.sigercare.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity as Android does and calls the bridge plugin as the page's script would. */
public final class Bridge {
    private Bridge() {}

    /** Launches MainActivity with the launcher intent and tells the web view's client that the page
     * started and finished loading, as the WebView does. */
    public static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.alrolix.sigercare", MainActivity.class.getName()));
    }

    public static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView view = (WebView) webView(activity).getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        idle();
        return activity;
    }

    public static CordovaWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    public static CordovaPlugin plugin(MainActivity activity) {
        return webView(activity).getPluginManager().getPlugin("jsBridgePlugin");
    }

    /** Calls jsBridgePlugin's action with the JSON argument array; the results are recorded. */
    public static Results call(MainActivity activity, String action, String args) {
        Results results = new Results(webView(activity));
        try {
            if (!plugin(activity).execute(action, args, results)) {
                results.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            results.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        return results;
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback that records every result sent to it. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> list = new ArrayList<>();

        public Results(CordovaWebView webView) {
            super("test" + SystemClock.uptimeMillis(), webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (list) {
                list.add(result);
            }
        }

        /** Idles the main looper until n results came or the time is up; returns those there are. */
        public List<PluginResult> await(int n, long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (size() < n && System.currentTimeMillis() < end) {
                idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            idle();
            synchronized (list) {
                return new ArrayList<>(list);
            }
        }

        /** The message of result i as text, a string message unquoted (awaiting it for up to 5 s). */
        public String text(int i) {
            List<PluginResult> results = await(i + 1, 5000);
            if (results.size() <= i) throw new AssertionError("no result " + i + " of " + results.size());
            PluginResult result = results.get(i);
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }

        /** The message of result i as a JSON object (awaiting it for up to 5 s). */
        public JSONObject json(int i) throws JSONException {
            return new JSONObject(text(i));
        }

        public int size() {
            synchronized (list) {
                return list.size();
            }
        }
    }
}
