/*
 * Runs one socket command per call, chosen by the method param. create opens a TcpClient to ip and
 * port, stores it under a random UUID in the static sockets map and returns that id. send and
 * close look the id up in that map, which is shared across calls. handler is given to each
 * TcpClient and forwards each Message's obj to the callback as code 0.
 */
package app.wificonfig;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import tcp.TcpClient;

import java.util.HashMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import util.NetUtil;

public class TcpSocketTask implements Runnable {
    public static TcpSocketTask instance = null;
    public static HashMap<String,TcpClient> sockets = new HashMap<String,TcpClient>();
    public Activity activity;
    public JSONObject params;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * task, which must have one. Like create and send, it passes true to NetUtil.send; only close
     * passes false.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject data = new JSONObject();
            try {
                data.put("code", 0);
                data.put("data", msg.obj);
                NetUtil.send(callbackContext,true, data.toString());
            } catch(JSONException e) {
                e.printStackTrace();
            }

        }
    };

    public CallbackContext callbackContext;
    public TcpSocketTask(Activity activity, JSONObject params, CallbackContext callbackContext) {
        this.activity = activity;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    /**
     * Lazy creation with double checking: the first call's arguments build the instance, and later
     * calls get that same object back.
     */
    public static TcpSocketTask getInstance(Activity activity, JSONObject params, CallbackContext callbackContext) {
        if(instance==null){
            synchronized(TcpSocketTask.class) {
                if(instance==null){
                    instance =  new TcpSocketTask(activity, params, callbackContext);
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        try {
            // The method is matched ignoring case, and an unmatched method sends nothing. A
            // missing key throws JSONException, whose message is reported through error.
            String method = params.getString("method");
            if(method.equalsIgnoreCase("create")) {
                String ip = params.getString("ip");
                int port = params.getInt("port");
                TcpClient tc = new TcpClient(ip,port,handler);
                // A random UUID as the key keeps ids apart across creates. The caller passes this
                // id back as tcpid.
                String id = UUID.randomUUID().toString();
                sockets.put(id,tc);
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("data", id);
                NetUtil.send(callbackContext,true, data.toString());
            }
            if(method.equalsIgnoreCase("send")){
                String id = params.getString("tcpid");
                String msg = params.getString("data");
                // tcpid must be an id returned by create and not yet closed.
                TcpClient tc = sockets.get(id);
                if (tc == null) {
                    callbackContext.error("tcpid not found: " + id);
                    return;
                }
                // getBytes encodes with the platform default charset.
                tc.send(msg.getBytes());
                JSONObject obj = new JSONObject();
                obj.put("code", 1);
                obj.put("msg","发送成功");
                NetUtil.send(callbackContext,true, obj.toString());
            }
            if(method.equalsIgnoreCase("close")){
                String id = params.getString("tcpid");
                // The client is removed before it is closed, so a second close with the same id
                // gets the not-found error.
                TcpClient tc = sockets.remove(id);
                if (tc == null) {
                    callbackContext.error("tcpid not found: " + id);
                    return;
                }
                tc.close();
                JSONObject obj = new JSONObject();
                obj.put("code", 2);
                obj.put("msg","关闭成功");
                NetUtil.send(callbackContext,false, obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }
}
