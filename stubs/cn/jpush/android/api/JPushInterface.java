// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (not served by any registry): starts the push service and sets the device's alias.
package cn.jpush.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String SERVICE_ACTION = "cn.jiguang.user.service.action";

    private static volatile boolean debugMode;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /**
     * Starts the app's push service (its JCommonService subclass declared for
     * "cn.jiguang.user.service.action"), unless collection consent was withdrawn.
     */
    public static void init(Context context) {
        if (!JCollectionAuth.isAuth()) {
            Log.w(TAG, "init: no collection consent, push not started");
            return;
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            Log.e(TAG, "init: no push service declared for " + SERVICE_ACTION);
            return;
        }
        ResolveInfo info = services.get(0);
        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        context.startService(intent);
        if (debugMode) {
            Log.d(TAG, "init: started " + info.serviceInfo.name);
        }
    }

    /**
     * Sets the device's alias; the service answers with an alias result (code 0 and the alias)
     * sent to the app's JPushMessageReceiver.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        if (debugMode) {
            Log.d(TAG, "setAlias: " + sequence + " " + alias);
        }
        Intent result = new Intent(JPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .putExtra("kind", "alias")
                .putExtra("sequence", sequence)
                .putExtra("code", 0)
                .putExtra("alias", alias);
        context.sendBroadcast(result);
    }
}
