package v3;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import data.LocalStore;

/**
 * The push subscription settings: the "pushSubscribe" object of the config the page saved.
 */
public class PushSettings {

    private static JSONObject config;

    public static void load(Context context) {
        try {
            config = LocalStore.loadConfig(context);
        } catch (JSONException e) {
            config = null;
        }
    }

    public static JSONObject getPushSubscribe(Context context) {
        return config == null ? null : config.optJSONObject("pushSubscribe");
    }
}
