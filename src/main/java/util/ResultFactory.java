/*
 * Wraps a status code, a message and an optional payload into one JSONObject for the bridge's
 * answers. Every public method hands its arguments to the one private builder, so they differ only
 * in the type of data they accept, and the ones without data leave the "data" key out.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the bridge's answers: {"code": code, "msg": msg} with "data" where the answer carries data.
 */
public class ResultFactory {

    /**
     * A null data leaves "data" out, so build(200, "OK") gives {"code":200,"msg":"OK"}; a boolean
     * or int is boxed and stored as a JSON boolean or number.
     */
    private static JSONObject result(int code, String msg, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
            if (data != null) {
                result.put("data", data);
            }
        } catch (JSONException e) {
            // A failed put is only printed, and the object is returned with the keys already put.
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject build(int code, String msg, String data) {
        return result(code, msg, data);
    }

    public static JSONObject build(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject buildData(int code, String msg, JSONArray data) {
        return result(code, msg, data);
    }

    public static JSONObject buildWithData(int code, String msg, JSONObject data) {
        return result(code, msg, data);
    }

    public static JSONObject create(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject message(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject withBoolean(int code, String msg, boolean data) {
        return result(code, msg, data);
    }

    public static JSONObject withInt(int code, String msg, int data) {
        return result(code, msg, data);
    }

    public static JSONObject withString(int code, String msg, String data) {
        return result(code, msg, data);
    }

    public static JSONObject withObject(int code, String msg, JSONObject data) {
        return result(code, msg, data);
    }

    public static JSONObject withArray(int code, String msg, JSONArray data) {
        return result(code, msg, data);
    }
}
