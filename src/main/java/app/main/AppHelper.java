/*
 * Bridges the app to third-party SDKs for sharing, login and push: it reports which share channels
 * can be used, initialises the push SDK, and sends share and login requests by channel name to
 * WXEntryActivity. Channel names are compared in lower case, and share and login act only on
 * "wechat"; any other name returns with no effect. The class holds no state, so its static methods
 * can be called in any order.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.alrolix.sigercare.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class AppHelper {

    public static Map<String, Boolean> getAvailableShareChannels(Context context) {
        Intent alipaySIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"));
        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipay://"));
        Map<String, Boolean> map = new HashMap<>(5);
        map.put("wechat", WXEntryActivity.isWeChatInstalled(context));
        map.put("alipay", alipaySIntent.resolveActivity(context.getPackageManager()) != null
                || alipayIntent.resolveActivity(context.getPackageManager()) != null);
        map.put("weibo", true);
        map.put("facebook", true);
        map.put("apple", false);
        return map;
    }

    public static void initPush(Context context) {
        // Every SDK call below gets the application context, and the debug, wake and collection
        // settings are applied before init.
        Context appContext = context.getApplicationContext();
        JPushInterface.setDebugMode(false);
        JCoreInterface.setWakeEnable(appContext, false);
        JCollectionAuth.setAuth(appContext, true);
        JPushInterface.init(appContext);
    }

    public static void share(Context context, String channelId, String image) {
        switch (channelId.toLowerCase()) {
            case "wechat":
                WXEntryActivity.shareImage(context, image);
                break;
        }
    }

    public static final String RESULT_CODE_KEY = "code";
    public static final String CHANNEL_ID_KEY = "channelId";
    public static final String NICKNAME_KEY = "nickname";

    public static void logout() {

    }
    public static void login(JSONObject args, CallbackContext callbackContext, Activity activity) {
        switch (args.optString(CHANNEL_ID_KEY).toLowerCase()) {
            case "wechat":
                WXEntryActivity.login(callbackContext);
                break;
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }
}
