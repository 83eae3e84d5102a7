/*
 * Tests the local store behind the bridge actions. updateConfig saves a config JSON that getConfig
 * serves back, and loadUserDevice and PushSettings read its devices and pushSubscribe. Messages
 * saved with LocalStore.saveMessage are counted as unread per type, listed newest first, marked
 * read, and deleted by id list.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.alrolix.sigercare.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Bridge;
import v3.PushSettings;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * Reads the first bridge result as JSON.
     */
    private static JSONObject call(MainActivity activity, String action, String args) throws Exception {
        return Bridge.call(activity, action, args).json(0);
    }

    @Test
    public void configIsSavedAndServed() throws Exception {
        MainActivity activity = Bridge.launch();
        // With nothing saved, getConfig answers code 100, the device list is the text "[]", and no
        // push settings exist.
        assertEquals(100, call(activity, "getConfig", "[{}]").getInt("code"));
        assertEquals("[]", Bridge.call(activity, "loadUserDevice", "[{}]").text(0));
        PushSettings.load(activity);
        assertNull(PushSettings.getPushSubscribe(activity));

        // An argument without config is rejected with -1.
        assertEquals(-1, call(activity, "updateConfig", "[{}]").getInt("code"));
        String config = "{\"devices\":[{\"devId\":\"d1\"}],\"pushSubscribe\":{\"enabled\":false}}";
        assertEquals(200, call(activity, "updateConfig",
                new JSONArray().put(new JSONObject().put("config", config)).toString()).getInt("code"));

        JSONObject saved = call(activity, "getConfig", "[{}]");
        assertEquals(200, saved.getInt("code"));
        // Both sides are parsed through JSONObject, so key order and spacing agree before
        // comparing.
        assertEquals(new JSONObject(config).toString(), saved.getJSONObject("data").toString());
        JSONArray devices = new JSONArray(Bridge.call(activity, "loadUserDevice", "[{}]").text(0));
        assertEquals("d1", devices.getJSONObject(0).getString("devId"));
        // Reloaded after the update, so getPushSubscribe reflects the saved pushSubscribe.
        PushSettings.load(activity);
        assertFalse(PushSettings.getPushSubscribe(activity).getBoolean("enabled"));
    }

    /**
     * Every saved message shares childType 3, content, params and objectid o1; only the type and
     * title differ.
     */
    private static void save(MainActivity activity, String type, String title) throws Exception {
        LocalStore.saveMessage(activity, new JSONObject().put("msgType", type).put("childType", 3)
                .put("title", title).put("content", "c").put("params", "p").put("objectid", "o1"));
    }

    @Test
    public void messagesAreCountedListedMarkedAndDeleted() throws Exception {
        MainActivity activity = Bridge.launch();
        save(activity, "alarm", "a1");
        save(activity, "alarm", "a2");
        save(activity, "notice", "n1");
        JSONObject unread = call(activity, "hasNewMessage", "[{}]").getJSONObject("data");
        // Unread counts are kept per msgType: two alarms and one notice.
        assertEquals(2, unread.getInt("alarm"));
        assertEquals(1, unread.getInt("notice"));

        JSONArray alarms = call(activity, "getMessage", "[{\"msgType\":\"alarm\"}]").getJSONArray("data");
        assertEquals(2, alarms.length());
        // Newest first: a2, saved last, leads the list.
        assertEquals("a2", alarms.getJSONObject(0).getString("title"));
        JSONObject a1 = alarms.getJSONObject(1);
        assertEquals("o1", a1.getString("objectid"));
        assertEquals(3, a1.getInt("childType"));
        assertEquals(0, a1.getInt("read"));
        // ids is a comma-separated list such as "5,6", which getMessage accepts in place of
        // msgType.
        String ids = a1.getLong("id") + "," + alarms.getJSONObject(0).getLong("id");
        JSONArray byIds = call(activity, "getMessage", "[{\"ids\":\"" + ids + "\"}]").getJSONArray("data");
        assertEquals(2, byIds.length());

        assertEquals(200, call(activity, "readMessage", "[{\"ids\":\"" + a1.getLong("id") + "\"}]").getInt("code"));
        // readMessage by ids marks one row; by msgType it marks every message of that type.
        assertEquals(200, call(activity, "readMessage", "[{\"msgType\":\"notice\"}]").getInt("code"));
        unread = call(activity, "hasNewMessage", "[{}]").getJSONObject("data");
        // Types with no unread messages drop out of the map, leaving only alarm with a count of 1.
        assertEquals("{\"alarm\":1}", unread.toString());

        // delMessage without ids is rejected with -1.
        assertEquals(-1, call(activity, "delMessage", "[{}]").getInt("code"));
        assertEquals(200, call(activity, "delMessage", "[{\"ids\":\"" + ids + "\"}]").getInt("code"));
        assertEquals(0, call(activity, "getMessage", "[{\"msgType\":\"alarm\"}]").getJSONArray("data").length());
        // Deleting by ids leaves other rows in place, read or not.
        assertEquals(1, call(activity, "getMessage", "[{\"msgType\":\"notice\"}]").getJSONArray("data").length());
    }
}
