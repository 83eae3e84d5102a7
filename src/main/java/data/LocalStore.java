/*
 * Keeps push messages, the page's saved config and the latest push alias in one SQLite database.
 * The database has a message table and a name/value setting table. Every member goes through db(),
 * which keeps a single SQLiteOpenHelper bound to the application context and hands out its
 * writable database; members given no Context reuse that helper, so init must have run first.
 * Message lists come back as JSON arrays, newest first. Id lists arrive as one comma-separated
 * string that becomes bound IN-clause arguments.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own SQLite store: push messages (with arrival time and read flag), the config the page
 * saves and the latest push alias. Opened once with the application context (init); members without
 * a Context use that database.
 */
public class LocalStore {

    private static final String DB_NAME = "local_store.db";
    /**
     * These are row names in the setting table, and saving again under the same name replaces that
     * row.
     */
    private static final String KEY_CONFIG = "config";
    private static final String KEY_ALIAS = "alias";

    /**
     * The one helper that all calls share. It is replaced only when db() is given a different
     * application context.
     */
    private static Helper helper;

    private static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            // The schema is at version 1 and onUpgrade is empty, so onCreate runs only when the
            // file does not exist and the tables are never altered afterwards.
            super(context, DB_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is AUTOINCREMENT, so deleted ids are not reused. time holds milliseconds since
            // the epoch, and read is 0 for unread and 1 for read.
            db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, msgType TEXT,"
                    + " childType INTEGER, title TEXT, content TEXT, params TEXT, objectid TEXT,"
                    + " time INTEGER, read INTEGER)");
            db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void init(Context context) {
        db(context);
    }

    /**
     * With a Context, the helper is rebuilt only when its application context differs from the
     * stored one, so calls from different activities share it. With null, the existing helper is
     * used unchanged. getWritableDatabase opens the file, creating it through onCreate the first
     * time.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            if (helper == null || helper.context != app) {
                helper = new Helper(app);
            }
        }
        return helper.getWritableDatabase();
    }

    public static void saveMessage(Context context, JSONObject message) {
        ContentValues values = new ContentValues();
        values.put("msgType", message.optString("msgType"));
        // A message without childType is stored as -1.
        values.put("childType", message.optInt("childType", -1));
        values.put("title", message.optString("title"));
        values.put("content", message.optString("content"));
        values.put("params", message.optString("params"));
        values.put("objectid", message.optString("objectid"));
        // The arrival time is the phone's clock at insert, not a time taken from the message.
        values.put("time", System.currentTimeMillis());
        values.put("read", 0);
        db(context).insert("message", null, values);
    }

    /**
     * Counts only unread rows, grouped by type. Three unread "alarm" messages and one unread
     * "notice" give {"alarm":3,"notice":1}, and a type with nothing unread is absent.
     */
    public static JSONObject getNewMessageInfo(Context context) {
        JSONObject result = new JSONObject();
        try (Cursor c = db(context).rawQuery(
                "SELECT msgType, COUNT(*) FROM message WHERE read = ? GROUP BY msgType",
                new String[]{"0"})) {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getInt(1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONArray getMessagesByType(Context context, String msgType) {
        return queryMessages(context, "msgType = ?", new String[]{msgType});
    }

    /**
     * For ids "4, 9" this runs "id IN (?,?)" with "4" and "9" bound, so the id values never enter
     * the SQL text.
     */
    public static JSONArray getMessagesByIds(Context context, String ids) {
        String[] args = splitIds(ids);
        return queryMessages(context, "id IN (" + placeholders(args.length) + ")", args);
    }

    /**
     * This takes no Context, so it uses the helper from an earlier call, as deleteMessages does
     * too.
     */
    public static void markRead(String ids) {
        String[] args = splitIds(ids);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db(null).update("message", values, "id IN (" + placeholders(args.length) + ")", args);
    }

    public static void markReadByType(Context context, String msgType) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db(context).update("message", values, "msgType = ?", new String[]{msgType});
    }

    public static void deleteMessages(String ids) {
        String[] args = splitIds(ids);
        db(null).delete("message", "id IN (" + placeholders(args.length) + ")", args);
    }

    public static void saveConfig(Context context, JSONObject config) {
        saveSetting(context, KEY_CONFIG, config.toString());
    }

    /**
     * Null when no config was ever saved. Otherwise it parses back the text that saveConfig stored
     * from JSONObject.toString.
     */
    public static JSONObject loadConfig(Context context) throws JSONException {
        String config = loadSetting(context, KEY_CONFIG);
        return config == null ? null : new JSONObject(config);
    }

    /**
     * Never null: returns an empty array when there is no config or its "devices" entry is missing
     * or not an array.
     */
    public static JSONArray loadUserDevices(Context context) throws JSONException {
        JSONObject config = loadConfig(context);
        JSONArray devices = config == null ? null : config.optJSONArray("devices");
        return devices == null ? new JSONArray() : devices;
    }

    public static void saveAlias(Context context, String alias) {
        saveSetting(context, KEY_ALIAS, alias);
    }

    private static void saveSetting(Context context, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db(context).insertWithOnConflict("setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String loadSetting(Context context, String name) {
        try (Cursor c = db(context).rawQuery("SELECT value FROM setting WHERE name = ?",
                new String[]{name})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static JSONArray queryMessages(Context context, String where, String[] args) {
        JSONArray result = new JSONArray();
        try (Cursor c = db(context).query("message", null, where, args, null, null,
                "time DESC, id DESC")) {
            while (c.moveToNext()) {
                JSONObject message = new JSONObject();
                message.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                message.put("msgType", c.getString(c.getColumnIndexOrThrow("msgType")));
                message.put("childType", c.getInt(c.getColumnIndexOrThrow("childType")));
                message.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                message.put("content", c.getString(c.getColumnIndexOrThrow("content")));
                message.put("params", c.getString(c.getColumnIndexOrThrow("params")));
                message.put("objectid", c.getString(c.getColumnIndexOrThrow("objectid")));
                message.put("time", c.getLong(c.getColumnIndexOrThrow("time")));
                message.put("read", c.getInt(c.getColumnIndexOrThrow("read")));
                result.put(message);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the rows read before it stay in the result.
            e.printStackTrace();
        }
        return result;
    }

    private static String[] splitIds(String ids) {
        // Each entry is trimmed, so "1, 2" binds "1" and "2". No entry is checked to be a number.
        String[] args = ids.split(",");
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].trim();
        }
        return args;
    }

    /**
     * Always yields at least one "?": a count of 3 gives "?,?,?", and a count of 1 or less gives
     * "?".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
