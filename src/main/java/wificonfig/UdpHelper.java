/*
 * Keeps the page's UDP sockets in a map keyed by a numeric string id that createSocket returns.
 * send, receive, onError and close look the id up first and answer a "socket not found" error when
 * it is absent. receive runs a blocking loop that turns each datagram into {msg, ip, port} for the
 * latest receive callback, and close ends that loop by closing the socket.
 */
package wificonfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import util.ResultFactory;

/**
 * The page's UDP sockets, by the id that createSocket answers. Datagrams that arrive go to the
 * socket's receive callback and errors to its error callback, both kept open.
 */
public class UdpHelper {

    /**
     * 65507 is the largest UDP payload over IPv4 (65535 minus the 8-byte UDP and 20-byte IP
     * headers), so an IPv4 datagram is not cut short.
     */
    private static final int BUFFER_SIZE = 65507;

    private static class Entry {
        final DatagramSocket socket;
        /**
         * The callbacks are volatile because receive's loop reads them while other calls replace
         * them.
         */
        volatile CallbackContext receiver;
        volatile CallbackContext errorCallback;
        /**
         * Read and set under the entry's lock so only one receive loop runs per socket.
         */
        boolean receiving;

        Entry(DatagramSocket socket) {
            this.socket = socket;
        }
    }

    private static final Map<String, Entry> sockets = new ConcurrentHashMap<>();
    /**
     * Ids start at "1" and are not reused while the class is loaded, even after close.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public static JSONObject errorResult(int code, String msg) {
        return ResultFactory.build(code, msg);
    }

    public static void createSocket(CallbackContext callback) {
        try {
            // Binds to any free local port.
            DatagramSocket socket = new DatagramSocket();
            String id = String.valueOf(lastId.incrementAndGet());
            sockets.put(id, new Entry(socket));
            callback.success(ResultFactory.withString(200, "OK", id));
        } catch (IOException e) {
            callback.error(errorResult(-1, e.getMessage()));
        }
    }

    public static void send(String socket, String msg, String ip, int port, CallbackContext callback) {
        Entry entry = find(socket, callback);
        if (entry == null) {
            return;
        }
        try {
            byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
            entry.socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port));
            callback.success(ResultFactory.message(200, "OK"));
        } catch (IOException e) {
            callback.error(errorResult(-1, e.getMessage()));
            // A failed send answers this call and also goes to the kept error callback, if one was
            // set.
            reportError(entry, e);
        }
    }

    public static void receive(String socket, CallbackContext callback) {
        Entry entry = find(socket, callback);
        if (entry == null) {
            return;
        }
        // The receiver is swapped before the running check, so a second receive call only
        // redirects later datagrams to its callback and returns without an answer.
        entry.receiver = callback;
        synchronized (entry) {
            if (entry.receiving) {
                return;
            }
            entry.receiving = true;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        while (!entry.socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                entry.socket.receive(packet);
            } catch (IOException e) {
                // A receive that fails because close closed the socket ends the loop without
                // reporting; any other failure is reported and also ends it.
                if (!entry.socket.isClosed()) {
                    reportError(entry, e);
                }
                return;
            }
            JSONObject data = new JSONObject();
            try {
                // The text is decoded from this packet's own offset and length because the buffer
                // is reused for every datagram.
                data.put("msg", new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
                data.put("ip", packet.getAddress().getHostAddress());
                data.put("port", packet.getPort());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            keep(entry.receiver, PluginResult.Status.OK, ResultFactory.withObject(200, "OK", data));
        }
    }

    public static void onError(String socket, CallbackContext callback) {
        Entry entry = find(socket, callback);
        if (entry != null) {
            // Only stores the callback; this call gets no immediate answer.
            entry.errorCallback = callback;
        }
    }

    public static void close(String socket, CallbackContext callback) {
        Entry entry = find(socket, callback);
        if (entry == null) {
            return;
        }
        // Removing first makes later calls with this id fail, and closing wakes a blocked receive
        // loop so it returns.
        sockets.remove(socket);
        entry.socket.close();
        callback.success(ResultFactory.message(200, "OK"));
    }

    private static Entry find(String socket, CallbackContext callback) {
        Entry entry = sockets.get(socket);
        if (entry == null) {
            callback.error(errorResult(-1, "socket not found: " + socket));
        }
        return entry;
    }

    private static void reportError(Entry entry, IOException e) {
        CallbackContext callback = entry.errorCallback;
        if (callback != null) {
            // String.valueOf turns a null exception message into "null".
            keep(callback, PluginResult.Status.ERROR, errorResult(-1, String.valueOf(e.getMessage())));
        }
    }

    private static void keep(CallbackContext callback, PluginResult.Status status, JSONObject result) {
        PluginResult pluginResult = new PluginResult(status, result);
        // Kept so Cordova leaves the callback open for the next datagram or error.
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }
}
