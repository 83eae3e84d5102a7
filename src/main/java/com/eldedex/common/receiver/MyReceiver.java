/*
 * Receives push messages and notification taps from the JPush SDK, filters custom messages against
 * the user's stored push subscription, and posts local notifications whose text is looked up as
 * string resources. A custom message flows from onMessage through handleMessage, which picks a
 * branch by msgType, to showMessage and then getLocalString. Alias registration goes through
 * setAlias and pushAlias, with static state under ALIAS_LOCK and a result callback that
 * onAliasOperatorResult invokes. setAlias must run before any 6011 retry, because it creates the
 * scheduler that retry uses. The ringtone, the notification id counter and the opened-notification
 * listener are static and shared by every receiver instance.
 */
package com.eldedex.common.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.alrolix.sigercare.MainActivity;
import cn.alrolix.sigercare.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.LocalStore;
import v3.PushSettings;

public class MyReceiver extends JPushMessageReceiver {

    /**
     * Action of the broadcast that onMessage sends for "logout" messages.
     */
    public static final String REMOTE_NOTI_LOGOUT = "remoteNotiLogout";
    /**
     * Preference key that setLanguage writes and getLocalString reads; only the value "en" changes
     * the language used.
     */
    public static final String USER_SET_LANGUAGE_KEY = "_UserSetLanguageKey_";

    /**
     * Source of notification ids and PendingIntent request codes; getMsgid increments before
     * returning, so the first id handed out is 2.
     */
    private static Integer msgid = 1;
    /**
     * One channel id serves both channel creation and the notification builder in showMessage, so
     * the two must stay equal.
     */
    private static String channel_id = "001";
    private static String channel_name = "channel_name";

    /**
     * Newest alias requested; alias results compare the returned alias with it to decide whether
     * another push is needed.
     */
    private static String savedAlias;
    /**
     * Created lazily in setAlias and used only for the delayed retry after code 6011.
     */
    private static ScheduledExecutorService scheduler;
    private static final Object ALIAS_LOCK = new Object();
    /**
     * Pending 6011 retry; it is cancelled whenever a result clears isSetting, so at most one
     * scheduled retry is kept.
     */
    private static ScheduledFuture<?> future;
    /**
     * Sequence number passed to JPushInterface.setAlias; post-incremented once per push.
     */
    private static int JPushSeq = 1;
    /**
     * True while an alias push awaits its result; further pushAlias calls return at once until the
     * callback clears it.
     */
    private static boolean isSetting = false;

    /**
     * Installed by pushAlias and invoked by onAliasOperatorResult; volatile so a write on one
     * thread is seen by a read on another.
     */
    public static volatile AliasResponseCallback aliasOperatorResponse;

    private static Ringtone ringtone;
    private static Uri ringtoneUri;
    /**
     * Held weakly so that registering a listener here does not keep it alive.
     */
    private static WeakReference<MessageArrivedListener> notifyArrivedRef;

    /**
     * Cycles through 2..1000 and then wraps: 1000 becomes 1001, which is over 1000, so 1 is
     * returned.
     */
    private Integer getMsgid() {
        msgid = msgid + 1;
        if (msgid > 1000)
            msgid = 1;
        return msgid;
    }

    /**
     * Returns the millisecond difference between two clock times set on today's date; the sign
     * gives their order. Both Dates keep the current seconds, so e.g. (8, 0, 7, 30) gives 30
     * minutes, 1,800,000, and (7, 30, 8, 0) gives -1,800,000.
     */
    private long checkTime(int startHour, int startMin, int compHour, int compMin) {
        Date startTime = new Date();
        Date compTime = new Date();

        startTime.setHours(startHour);
        startTime.setMinutes(startMin);
        compTime.setHours(compHour);
        compTime.setMinutes(compMin);

        return startTime.getTime() - compTime.getTime();
    }

    /**
     * Chooses by msgType whether a message is shown. "remind" is always shown; with no stored
     * subscription every type is shown; with "enabled" false all other types are dropped. The
     * alarm, home and notice branches then apply their own switches and rules, and any other
     * msgType reaches the end without a notification. A JSONException, including a missing
     * required key, is printed and the message is not shown.
     */
    private void handleMessage(Context context, JSONObject messageJson) {
//        获取消息的订阅配置
        PushSettings.load(context);
        JSONObject pushSubscribe = PushSettings.getPushSubscribe(context);
        try {

            String msgType = messageJson.has("msgType") ? messageJson.getString("msgType") : "";
            int childType = messageJson.has("childType") ? messageJson.getInt("childType") : -1;

            if (msgType.equalsIgnoreCase("remind")) {
                // getJSONObject throws when "extands" is absent, so such a reminder goes to the
                // catch and is not shown.
                JSONObject extend = messageJson.getJSONObject("extands");
                if (extend != null && extend.has("cueSoundIndex")) {
                    playRingtone(context, extend.getInt("cueSoundIndex"));
                }
                showMessage(context, messageJson.getString("title"), messageJson.getString("content"),
                        msgType, childType, messageJson.optString("params"), messageJson.optString("objectid"));
                return;
            }

            // No stored subscription means no filtering.
            if (pushSubscribe == null) {
                showMessage(context, messageJson.getString("title"), messageJson.getString("content"),
                        msgType, childType, messageJson.optString("params"), messageJson.optString("objectid"));
                return;
            }

            if (!pushSubscribe.getBoolean("enabled")) {
                return;
            }

            boolean isAlarm = msgType.equalsIgnoreCase("alarm");
            if (isAlarm) {
//                alarm
                if (!pushSubscribe.getBoolean("alarm_enabled")) {
                    return;
                }
                JSONObject alarmParams = pushSubscribe.getJSONObject("alarm");
                boolean enabled = alarmParams.getBoolean("enabled");

                // Only childType 3 alarms are checked against the rules; other alarm childTypes
                // match neither the home nor the notice test below, so nothing is shown for them.
                if (childType == 3) {

                    if (enabled) {
//                        检测报警消息的配置
                        JSONArray array = alarmParams.getJSONArray("list");
//                        检查全部的配置
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject param = array.getJSONObject(i);
                            Integer daysmode = param.getInt("daysmode");
                            Integer type = param.getInt("type");
                            String objectid = messageJson.getString("objectid");
                            JSONArray deviceList = param.getJSONArray("devicelist");

                            boolean typeCheck = false;
                            boolean weekDay = false;
                            boolean timeRange = false;
                            // Type 1 matches every device; type 2 matches when objectid is in
                            // devicelist, ignoring case; any other type never matches.
                            if (type == 1) {
//                                    全部设备
                                typeCheck = true;
                            }
                            if (type == 2) {
//                                    检查是否在设备列表中
                                for (int j = 0; j < deviceList.length(); j++) {
                                    if (deviceList.getString(j).equalsIgnoreCase(objectid)){
                                        typeCheck = true;
                                    }
                                }
                            }

//                                检查设备类型
                            if (typeCheck) {
//                                判读日期
                                if (daysmode == 2) {
                                    weekDay = true;
                                } else {
                                    Date now = new Date();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(now);
//                                        JS中，start是从0开始，这里从1开始 ，且日是第一天
                                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                                    JSONArray weeks = param.getJSONArray("weeks");
                                    for (int j = 0; j < weeks.length(); j++) {
                                        if (weeks.getInt(j) == dayOfWeek) {
                                            weekDay = true;
                                        }
                                    }

                                }

                                if (weekDay) {
//                                        检查当前的时间是否在配置的时间区间内
                                    JSONArray startArray = param.getJSONArray("start");
                                    JSONArray endArray = param.getJSONArray("end");
                                    Integer startHour = startArray.getInt(0);
                                    Integer startMin = startArray.getInt(1);
                                    Integer endHour = endArray.getInt(0);
                                    Integer endMin = endArray.getInt(1);

                                    Date date = new Date();
                                    Integer currHour = date.getHours();
                                    Integer currMin = date.getMinutes();

                                    // A start later than the end means the window crosses
                                    // midnight, so being after the start or before the end is
                                    // enough; for [23:35, 7:30], 01:00 matches through the end
                                    // test. When start equals end the difference is 0 and the else
                                    // branch applies, which matches only that minute.
                                    if (checkTime(startHour, startMin, endHour, endMin) > 0) {
//                                            [23:35, 7:30]
                                        if (checkTime(currHour, currMin, startHour, startMin) >= 0 || checkTime(currHour, currMin, endHour, endMin) <= 0) {
                                            timeRange = true;
                                        }
                                    } else {
//                                            [0:30, 23:35]
                                        if (checkTime(currHour, currMin, startHour, startMin) >= 0 && checkTime(currHour, currMin, endHour, endMin) <= 0) {
                                            timeRange = true;
                                        }
                                    }
                                }
                            }

                            // All three checks must hold for this rule to silence the message.
                            if (typeCheck && weekDay && timeRange) {
                                return;
                            }
                        }

                        // 没有找到适合当前情况的报警配置信息，暂定为：继续显示消息

                    }
                    // 没有开启报警消息，暂定为：继续显示消息
                    showMessage(context, messageJson.getString("title"), messageJson.getString("content"),
                            msgType, childType, messageJson.optString("params"), messageJson.optString("objectid"));
                    return;
                }
            }

            // Home messages need "home_enabled" but take their rules from the same "alarm"
            // settings object as the alarm branch.
            boolean isHome = msgType.equalsIgnoreCase("home");
            if (isHome) {
                // home
                if (!pushSubscribe.getBoolean("home_enabled")) {
                    return;
                }
                JSONObject alarmParams = pushSubscribe.getJSONObject("alarm");
                boolean enabled = alarmParams.getBoolean("enabled");
                // Only childType 9 is checked against the rules; other home childTypes skip
                // straight to showMessage.
                if (childType == 9) {
                    if (enabled) {
//                        检测报警消息的配置
                        JSONArray array = alarmParams.getJSONArray("list");
//                        检查全部的配置
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject param = array.getJSONObject(i);
                            Integer daysmode = param.getInt("daysmode");
                            Integer type = param.getInt("type");
                            String objectid = messageJson.getString("objectid");
                            JSONArray deviceList = param.getJSONArray("devicelist");

                            boolean typeCheck = false;
                            boolean weekDay = false;
                            boolean timeRange = false;
                            if (type == 1) {
//                                    全部设备
                                typeCheck = true;
                            }
                            if (type == 2) {
//                                    检查是否在设备列表中
                                for (int j = 0; j < deviceList.length(); j++) {
                                    if (deviceList.getString(j).equalsIgnoreCase(objectid)){
                                        typeCheck = true;
                                    }
                                }
                            }

//                                检查设备类型
                            if (typeCheck) {
//                                判读日期
                                if (daysmode == 2) {
                                    weekDay = true;
                                } else {
                                    Date now = new Date();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(now);
//                                        JS中，start是从0开始，这里从1开始 ，且日是第一天
                                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                                    JSONArray weeks = param.getJSONArray("weeks");
                                    for (int j = 0; j < weeks.length(); j++) {
                                        if (weeks.getInt(j) == dayOfWeek) {
                                            weekDay = true;
                                        }
                                    }

                                }

                                if (weekDay) {
//                                        检查当前的时间是否在配置的时间区间内
                                    JSONArray startArray = param.getJSONArray("start");
                                    JSONArray endArray = param.getJSONArray("end");
                                    Integer startHour = startArray.getInt(0);
                                    Integer startMin = startArray.getInt(1);
                                    Integer endHour = endArray.getInt(0);
                                    Integer endMin = endArray.getInt(1);

                                    Date date = new Date();
                                    Integer currHour = date.getHours();
                                    Integer currMin = date.getMinutes();

                                    if (checkTime(startHour, startMin, endHour, endMin) > 0) {
//                                            [23:35, 7:30]
                                        if (checkTime(currHour, currMin, startHour, startMin) >= 0 || checkTime(currHour, currMin, endHour, endMin) <= 0) {
                                            timeRange = true;
                                        }
                                    } else {
//                                            [0:30, 23:35]
                                        if (checkTime(currHour, currMin, startHour, startMin) >= 0 && checkTime(currHour, currMin, endHour, endMin) <= 0) {
                                            timeRange = true;
                                        }
                                    }
                                }
                            }

                            if (typeCheck && weekDay && timeRange) {
                                return;
                            }
                        }

                        // 没有找到适合当前情况的报警配置信息，暂定为：继续显示消息

                    }
                }
                // 没有开启报警消息，暂定为：继续显示消息
                showMessage(context, messageJson.getString("title"), messageJson.getString("content"),
                        msgType, childType, messageJson.optString("params"), messageJson.optString("objectid"));
                return;
            }

            // This branch is entered only when msgType is the literal text "notice_enabled".
            boolean isNotice = msgType.equalsIgnoreCase("notice_enabled");
            if (isNotice) {
                if (!pushSubscribe.getBoolean("notice_enabled")) {
                    return;
                }
                JSONObject noticeParams = pushSubscribe.getJSONObject("notice");
                boolean marketingEnabled = noticeParams.getBoolean("marketing");
                // childType 5 is dropped unless "marketing" is true; every other childType is
                // shown.
                if (childType == 5) {
                    if (!marketingEnabled) {
                        return;
                    }
                }

                // 非广告消息，继续执行
                // 非广告消息，暂定为：继续显示消息
                showMessage(context, messageJson.getString("title"), messageJson.getString("content"),
                        msgType, childType, messageJson.optString("params"), messageJson.optString("objectid"));
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call takes a fresh msgid as both request code and notification id, so every
     * notification keeps its own tap extras and earlier ones stay until the counter wraps after
     * 1000. The tap opens MainActivity with the open-message flag and the message's type, child
     * type and object id.
     */
    private void showMessage(Context context, String title, String content, String msgType, int childType, String params, String objectid) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.perkygroup.xp.OPEN_MESSAGE", true);
        intent.putExtra("msgType", msgType);
        intent.putExtra("childType", childType);
        intent.putExtra("objectid", objectid);
        Integer msgid = getMsgid();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, msgid, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the same id is created on every call, and
        // creating a channel that already exists does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id,
                    channel_name, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(getLocalString(context, title, params))
                .setContentText(getLocalString(context, content, params))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(msgid, notification);
    }

    /**
     * Treats key as a string resource name and returns the key unchanged when it is empty, starts
     * with a digit or names no resource. Otherwise it reads the text, in English if that language
     * was set, and replaces "[0]", "[1]" and so on with the items of the params JSON array. E.g.
     * text "Device [0] is offline" with params ["Kitchen"] gives "Device Kitchen is offline". One
     * digit is written per placeholder, so only items 0 to 9 map to digit placeholders.
     */
    private String getLocalString(Context context, String key, String params) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        char firstKeyChar = key.charAt(0);
        if (firstKeyChar >= '0' && firstKeyChar <= '9') {
            return key;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(key, "string", context.getPackageName());
        if (resourceId == 0) {
            return key;
        }
        String result;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only "en" forces English; any other stored value, or none, uses the context's current
        // resources.
        if ("en".equals(preferences.getString(USER_SET_LANGUAGE_KEY, null))) {
            // Works on a copy so the context's own configuration is left as it is.
            final Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(Locale.ENGLISH);
            final Context localizedContext = context.createConfigurationContext(configuration);
            Resources localizedResources = localizedContext.getResources();
            result = localizedResources.getString(resourceId);
        } else {
            result = resources.getString(resourceId);
        }
        // No params means no placeholder substitution.
        if (TextUtils.isEmpty(params)) {
            return result;
        }
        char[] paramsFormatArr = {'[', '0', ']'};
        try {
            JSONArray array = new JSONArray(params);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                paramsFormatArr[1] = (char) (i + '0');
                String paramsFormat = new String(paramsFormatArr);
                result = result.replace(paramsFormat, array.optString(i));
            }
        } catch (JSONException e) {
            Log.e("MyReceiver", "getLocalString: ", e);
        }
        return result;
    }

    /**
     * A message's text is JSON (msgType, childType, title, content, params, objectid, extands). A
     * "logout" message signs the user out through the page; any other is saved and then shown or
     * dropped by handleMessage.
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        try {
            JSONObject messageJson = new JSONObject(customMessage.message);
            if ("logout".equals(messageJson.optString("msgType"))) {
                Intent intent = new Intent(REMOTE_NOTI_LOGOUT);
                // Setting the package limits delivery of the broadcast to this app.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                return;
            }
            // Saved before filtering, so messages that handleMessage drops are still stored.
            LocalStore.saveMessage(context, messageJson);
            handleMessage(context, messageJson);
        } catch (JSONException e) {
            Log.e("MyReceiver", "onMessage: ", e);
        }
    }

    /**
     * Passes the error code and alias to the current callback; results that arrive when no
     * callback is set are ignored.
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        if (aliasOperatorResponse != null) {
            aliasOperatorResponse.onResult(jPushMessage.getErrorCode(), jPushMessage.getAlias());
        }
    }

    /**
     * Does nothing while an earlier ringtone is still playing. index is a position in the
     * RingtoneManager cursor; an index at or past the count closes the cursor and returns, leaving
     * ringtone null.
     */
    private void playRingtone(Context context, int index) {
        if (ringtone != null && ringtone.isPlaying()) {
            return;
        }
        ringtone = null;
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        Cursor cursor = ringtoneManager.getCursor();
        try {
            if (index >= cursor.getCount()) {
                cursor.close();
                return;
            }
            ringtone = ringtoneManager.getRingtone(index);
            // setLooping and setVolume exist only from Android P on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(false);
                ringtone.setVolume(1);
            }
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a success and after a caught exception, so the cursor is closed on both
        // paths.
        cursor.close();
    }

    /**
     * The check and set of isSetting under the lock allow one outstanding request; a call made
     * meanwhile returns at once, and its alias is picked up later because the result callback
     * compares against savedAlias.
     */
    private static void pushAlias(Context context, String alias) {
        synchronized (ALIAS_LOCK) {
            if (isSetting) return;
            isSetting = true;
        }

        // The callback and the scheduled retry hold the context only weakly, so neither keeps it
        // alive.
        WeakReference<Context> reference = new WeakReference<>(context);
        // Empty returned aliases and code 6022 are ignored, leaving isSetting true so the request
        // stays pending. Code 6011 retries after 3 seconds with the newest alias. Any other
        // non-zero code logs, clears the callback and pushes a newer savedAlias if one came
        // meanwhile. Success clears it only when the alias matches savedAlias; otherwise the newer
        // alias is pushed.
        aliasOperatorResponse = (errorCode, returnAlias) -> {
            if (TextUtils.isEmpty(returnAlias)) {
                return;
            }
            if (6022 == errorCode) {
                return;
            }
            isSetting = false;
            if (future != null) {
                future.cancel(false);
            }
            if (6011 == errorCode) {
                // The retry reads savedAlias when it runs, three seconds later, so it pushes
                // whatever alias is newest then.
                future = scheduler.schedule(() -> {
                    pushAlias(reference.get(), savedAlias);
                }, 3L, TimeUnit.SECONDS);
            } else if (errorCode != 0) {
                Log.e("TAG", "[pushAlias]: alias:" + returnAlias + ", errorCode: " + errorCode);
                aliasOperatorResponse = null;
                if (!returnAlias.equals(savedAlias)) {
                    pushAlias(reference.get(), savedAlias);
                }
            } else {
                synchronized (ALIAS_LOCK) {
                    if (returnAlias.equals(savedAlias)) {
                        aliasOperatorResponse = null;
                        return;
                    }
                }
                pushAlias(reference.get(), savedAlias);
            }
        };
        // The result comes back later through onAliasOperatorResult, which runs the callback
        // installed just above.
        JPushInterface.setAlias(context, JPushSeq++, alias);
    }

    /**
     * Records the newest alias and tries to push it; if a push is pending, pushAlias returns at
     * once and the result callback pushes savedAlias afterwards. Java monitors are reentrant, so
     * pushAlias can lock ALIAS_LOCK again while this method holds it.
     */
    public static void setAlias(Context context, String alias) {
        synchronized (ALIAS_LOCK) {
            if (scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            savedAlias = alias;
            pushAlias(context, savedAlias);
        }
    }

    /**
     * apply writes in the background; getLocalString reads the value when it builds the next
     * notification.
     */
    public static void setLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(USER_SET_LANGUAGE_KEY, language)
                .apply();
    }

    /**
     * Passing null clears the listener, and then onNotifyMessageOpened has no one to deliver to.
     */
    public static void setNotifyArrived(MessageArrivedListener listener) {
        if (listener == null) {
            notifyArrivedRef = null;
        } else {
            notifyArrivedRef = new WeakReference<>(listener);
        }
    }

    /**
     * Clearing the field lets the next playRingtone start a new sound.
     */
    public static void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
    }

    /**
     * Hands the notification's extras JSON to the registered listener on a new background thread.
     * Without a listener it waits 1.5 seconds once, so a listener registered during that time can
     * still receive it; if there is still none, the tap is dropped. Empty extras deliver nothing.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        String content = message.notificationExtras;
        if (TextUtils.isEmpty(content)) {
            return;
        }
        new Thread(() -> {
            try {
                if (notifyArrivedRef == null || notifyArrivedRef.get() == null) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Log.e("TAG", "onMessage: ", e);
                    }
                }
                if (notifyArrivedRef != null && notifyArrivedRef.get() != null) {
                    // The extras are parsed only when a listener exists; invalid JSON is logged
                    // and not delivered.
                    JSONObject jsonObject = new JSONObject(content);
                    notifyArrivedRef.get().onMessageArrived(jsonObject);
                }
            } catch (JSONException e) {
                Log.e("TAG", "onMessage: ", e);
            }
        }).start();
    }

    /**
     * Receives the extras of an opened notification, called on the background thread started by
     * onNotifyMessageOpened.
     */
    public interface MessageArrivedListener {
        void onMessageArrived(JSONObject message);
    }

    /**
     * Alias result callback; pushAlias treats errorCode 0 as success.
     */
    public interface AliasResponseCallback {
        void onResult(int errorCode, String alias);
    }
}
