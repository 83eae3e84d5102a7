// Stand-in for the JPush SDK's cn.jpush.android.service.JPushMessageReceiver (not served by any registry): the app's receiver of push service callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * The push service reaches the app with broadcasts of action {@link #ACTION}
 * ("cn.jpush.android.intent.RECEIVE_MESSAGE"), setPackage(the app's package), and these extras:
 * <ul>
 * <li>a delivered message: "kind" = "message", "message" = the message text (JSON) → onMessage;</li>
 * <li>a tapped notification: "kind" = "notification_opened", "extras" = the notification's
 * extras (JSON text, NotificationMessage.notificationExtras) → onNotifyMessageOpened;</li>
 * <li>an alias result: "kind" = "alias", "sequence" (int, the request's), "code" (int, 0 when set),
 * "alias" (String) → onAliasOperatorResult.</li>
 * </ul>
 */
public class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra("kind");
        if ("message".equals(kind)) {
            onMessage(context, new CustomMessage(intent.getStringExtra("message")));
        } else if ("notification_opened".equals(kind)) {
            onNotifyMessageOpened(context, new NotificationMessage(intent.getStringExtra("extras")));
        } else if ("alias".equals(kind)) {
            onAliasOperatorResult(context,
                    new JPushMessage(intent.getIntExtra("code", -1), intent.getStringExtra("alias")));
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
