/*
 * Drives the push broadcast receiver from end to end under Robolectric. Each test sends the
 * broadcast the push service would send and runs queued work through Bridge.idle. It then reads
 * the shadow NotificationManager, the WebView's last evaluated script or the log of sent
 * broadcasts. The first test covers consent starting the push service, a reminder ringing a
 * ringtone, and how pushSubscribe settings saved through updateConfig decide which messages
 * notify. The other tests cover a quiet window that wraps past midnight, taps and sign-out
 * reaching the page, and setAlias holding a second alias until the first request is answered.
 */
package com.eldedex.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import cn.alrolix.sigercare.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testutil.Bridge;

/** Push: messages delivered by the push service are shown by their rules, reach the page, set the alias. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application: broadcasts are sent through it, and its shadow records started
     * services and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's ringtone list: one ringtone, id 7. */
    public static class Ringtones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the internal audio URI gets a row. Every requested column holds "bell" except _id,
         * which holds 7, so the only ringtone resolves to id 7 and matches the .../7 URI
         * registered below. Any other URI gets an empty cursor with the same columns.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = "_id".equals(columns[i]) ? (Object) 7L : "bell";
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Delivers a broadcast as the push service does and runs the receiver. */
    private void deliver(String kind, String key, String json) {
        // setPackage keeps the broadcast inside this app. The kind extra selects the handling, and
        // the JSON travels under the given key, either "message" or "extras".
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("kind", kind).putExtra(key, json));
        Bridge.idle();
    }

    /**
     * Returns how many notifications the delivery added: 1 when a titled alarm is shown, 0 when it
     * is muted or has no title. Content is always "<msgType> content" and objectid is always dev1,
     * so shown() can match the notification afterwards.
     */
    private int message(String msgType, int childType, String title) throws Exception {
        JSONObject m = new JSONObject().put("msgType", msgType).put("childType", childType)
                .put("content", msgType + " content").put("objectid", "dev1").put("extands", new JSONObject());
        if (title != null) m.put("title", title);
        int before = notifications().size();
        deliver("message", "message", m.toString());
        return notifications().size() - before;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing title or text into "null", so such a notification never
     * matches a real title.
     */
    private boolean shown(String title, String content) {
        for (Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && content.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    @Test
    public void afterConsentMessagesAreShownByTheSavedSettings() throws Exception {
        MainActivity activity = Bridge.launch();
        // Before consent, no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
        Bridge.call(activity, "userAgreedToPrivacyPolicy", "[]");
        Bridge.idle();
        // After userAgreedToPrivacyPolicy and a looper pass, the first started service is the push
        // service.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(JPushService.class.getName(), push.getComponent().getClassName());

        // A reminder rings the ringtone at its cueSoundIndex.
        Robolectric.setupContentProvider(Ringtones.class, "media");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // cueSoundIndex 0 picks the single row of the ringtone query, id 7, so the player is
        // expected at INTERNAL_CONTENT_URI/7.
        Uri bell = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/7");
        // MediaInfo gives this source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded; the last one belongs to the reminder.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        deliver("message", "message", new JSONObject().put("msgType", "remind").put("childType", 1)
                .put("title", "Take pills").put("content", "At noon")
                .put("extands", new JSONObject().put("cueSoundIndex", 0)).toString());
        assertTrue(shown("Take pills", "At noon"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // Stops the ringing so it does not carry into the steps below.
        MyReceiver.stopRingtone();

        // No saved settings: every message with a title shows.
        assertEquals(1, message("alarm", 3, "Door open"));
        assertTrue(shown("Door open", "alarm content"));
        // The same message without a title posts nothing.
        assertEquals(0, message("alarm", 3, null));

        // alarm_enabled false mutes alarm messages even though alarm.enabled is true. Home and
        // notice stay on, with notice.marketing false.
        JSONObject settings = new JSONObject().put("enabled", true).put("alarm_enabled", false)
                .put("home_enabled", true).put("notice_enabled", true)
                .put("alarm", new JSONObject().put("enabled", true).put("list", new JSONArray()))
                .put("notice", new JSONObject().put("marketing", false));
        // The settings travel as a JSON string in the config argument, under pushSubscribe.
        String config = new JSONObject().put("pushSubscribe", settings).toString();
        assertEquals(200, Bridge.call(activity, "updateConfig",
                new JSONArray().put(new JSONObject().put("config", config)).toString()).json(0).getInt("code"));
        assertEquals(0, message("alarm", 3, "Window open"));
        assertEquals(1, message("home", 9, "Arrived home"));
        assertTrue(shown("Arrived home", "home content"));
        // Under notice_enabled, childType 1 still shows, while childType 5 is dropped with
        // marketing off.
        assertEquals(1, message("notice_enabled", 1, "New feature"));
        assertTrue(shown("New feature", "notice_enabled content"));
        assertEquals(0, message("notice_enabled", 5, "Sale"));
    }

    @Test
    public void aRuleAcrossMidnightMutesAlarmAndHomeMessagesInItsAfterMidnightPart() throws Exception {
        MainActivity activity = Bridge.launch();
        // The window runs from a minute from now to now, so now lies in its after-midnight part.
        Calendar now = Calendar.getInstance();
        // Example: at 10:00 the rule runs from 10:01 to 10:00, wrapping past midnight, so 10:00
        // lies at the end of the part after midnight. Start and end are sent as [hour, minute]
        // pairs.
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.MINUTE, 1);
        JSONObject rule = new JSONObject().put("daysmode", 2).put("type", 1).put("devicelist", new JSONArray())
                .put("start", new JSONArray().put(start.get(Calendar.HOUR_OF_DAY)).put(start.get(Calendar.MINUTE)))
                .put("end", new JSONArray().put(now.get(Calendar.HOUR_OF_DAY)).put(now.get(Calendar.MINUTE)));
        // Both alarm and home are enabled, so only the rule can silence these messages.
        JSONObject settings = new JSONObject().put("enabled", true).put("alarm_enabled", true).put("home_enabled", true)
                .put("alarm", new JSONObject().put("enabled", true).put("list", new JSONArray().put(rule)));
        String config = new JSONObject().put("pushSubscribe", settings).toString();
        // The reply is read but not checked; the mutes below are the check.
        Bridge.call(activity, "updateConfig", new JSONArray().put(new JSONObject().put("config", config)).toString()).json(0);
        assertEquals(0, message("alarm", 3, "Door open"));
        assertEquals(0, message("home", 9, "Door open"));
    }

    /**
     * The last javascript: URL the WebView evaluated, which is how the receiver calls into the
     * page.
     */
    private static String lastScript(MainActivity activity) {
        return shadowOf((WebView) Bridge.webView(activity).getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void tappedNotificationAndSignOutReachThePage() throws Exception {
        MainActivity activity = Bridge.launch();
        deliver("notification_opened", "extras", new JSONObject().put("msgtype", "alarm").put("childtype", "3")
                .put("objectid", "dev1").put("title", "Door open").put("content", "it's open").toString());
        // The arguments run childtype, msgtype, objectid, title, content. The apostrophe in the
        // content is escaped as \' so the JS string stays intact.
        String expected = "javascript:system_notice_msg('3', 'alarm', 'dev1', 'Door open', 'it\\'s open')";
        // The script arrives after a delay, so the loop idles the looper every 10 ms for up to 5
        // s.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(lastScript(activity)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Bridge.idle();
        }
        assertEquals(expected, lastScript(activity));

        // A logout message posts no notification and instead calls system_signout on the page.
        assertEquals(0, message("logout", 0, "Signed out"));
        assertEquals("javascript:system_signout()", lastScript(activity));
    }

    /**
     * The aliases from broadcasts whose kind is "alias", in the order they were sent.
     */
    private List<String> aliasesRequested() {
        List<String> aliases = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("alias".equals(i.getStringExtra("kind"))) aliases.add(i.getStringExtra("alias"));
        }
        return aliases;
    }

    /** Waits for a bridge result without running the main looper, where the alias results wait. */
    private static Bridge.Results answered(Bridge.Results results) throws InterruptedException {
        // Returns the same object, which may still be empty after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (results.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        return results;
    }

    @Test
    public void setAliasTwiceLeavesTheLatestWithNoRequestPending() throws Exception {
        MainActivity activity = Bridge.launch();
        // The second alias comes while the first request is still unanswered.
        Bridge.Results first = answered(Bridge.call(activity, "setAlias", "[{\"alias\":\"u1\"}]"));
        Bridge.Results second = answered(Bridge.call(activity, "setAlias", "[{\"alias\":\"u2\"}]"));
        // While u1 is unanswered, u2 is held back, so only one alias broadcast has gone out.
        assertEquals(List.of("u1"), aliasesRequested());
        assertEquals(200, first.json(0).getInt("code"));
        assertEquals(200, second.json(0).getInt("code"));
        // Once both results read 200, u2 has been sent after u1, and aliasOperatorResponse is left
        // null with nothing pending.
        assertEquals(List.of("u1", "u2"), aliasesRequested());
        assertNull(MyReceiver.aliasOperatorResponse);

        // Nothing pending: a new alias is requested at once.
        answered(Bridge.call(activity, "setAlias", "[{\"alias\":\"u3\"}]"));
        // u3 goes out at once.
        assertEquals(List.of("u1", "u2", "u3"), aliasesRequested());
    }
}
