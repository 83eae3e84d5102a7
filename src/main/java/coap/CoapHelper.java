/*
 * Sends the page's CoAP requests and keeps its observations over one shared Californium endpoint,
 * built and started on first use. Each call gets its own CoapClient on that endpoint. A request's
 * client is shut down once the request is answered, while an observation's client stays in a map
 * keyed by URL until end, close or a newer listen on that URL stops it. close also destroys the
 * endpoint, so the next call builds a new one. Answers go back through the Cordova callback as
 * ResultFactory objects.
 */
package coap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Endpoint;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.eclipse.californium.elements.exception.ConnectorException;
import org.json.JSONException;
import org.json.JSONObject;

import util.ResultFactory;

/**
 * The page's CoAP requests and observations, all through one client endpoint. Californium's
 * configuration is built in code, so no properties file is written into the working directory.
 */
public class CoapHelper {

    static {
        // The CoAP and UDP modules are registered before the Configuration is made so that it
        // holds their definitions, and making it the standard lets endpoint() take it through
        // getStandard.
        CoapConfig.register();
        UdpConfig.register();
        Configuration.setStandard(new Configuration());
    }

    /**
     * Null until the first client needs it and again after close, and touched only under the class
     * lock, which endpoint() takes by being static synchronized.
     */
    private static Endpoint endpoint;

    /**
     * Holds at most one observation per URL. It is a ConcurrentHashMap, so close may remove
     * entries while it walks the keys.
     */
    private static final Map<String, Observation> observations = new ConcurrentHashMap<>();

    private static class Observation {
        final CoapClient client;
        final AtomicBoolean ended;
        final CoapObserveRelation relation;

        Observation(CoapClient client, AtomicBoolean ended, CoapObserveRelation relation) {
            this.client = client;
            this.ended = ended;
            this.relation = relation;
        }
    }

    /**
     * Synchronized so two first callers cannot build two endpoints. The endpoint is started before
     * it is stored, so no caller gets one that is not running.
     */
    private static synchronized Endpoint endpoint() throws IOException {
        if (endpoint == null) {
            Endpoint created = new CoapEndpoint.Builder().setConfiguration(Configuration.getStandard()).build();
            created.start();
            endpoint = created;
        }
        return endpoint;
    }

    private static CoapClient client(String url) throws IOException {
        CoapClient client = new CoapClient(url);
        client.setEndpoint(endpoint());
        return client;
    }

    public static void request(JSONObject args, CallbackContext callback) {
        String url = args.optString("url");
        // Upper-casing accepts "post" as POST. Any other value, such as "PATCH", falls through to
        // GET.
        String method = args.optString("method", "GET").toUpperCase();
        String payload = args.optString("payload");
        CoapClient client = null;
        try {
            client = client(url);
            Request request;
            if (method.equals("POST")) {
                request = Request.newPost();
            } else if (method.equals("PUT")) {
                request = Request.newPut();
            } else if (method.equals("DELETE")) {
                request = Request.newDelete();
            } else {
                request = Request.newGet();
            }
            // A payload is attached only to POST and PUT, and only when the page gave a non-empty
            // one.
            if (!payload.isEmpty() && !method.equals("GET") && !method.equals("DELETE")) {
                request.setPayload(payload.getBytes(StandardCharsets.UTF_8));
            }
            // Blocks until the response arrives or the exchange ends. A null result is reported to
            // the page as "no response".
            CoapResponse response = client.advanced(request);
            if (response == null) {
                callback.error(ResultFactory.build(-1, "no response from " + url));
            } else {
                callback.success(ResultFactory.withObject(200, "OK", toJson(response)));
            }
        } catch (ConnectorException | IOException | IllegalArgumentException e) {
            callback.error(ResultFactory.build(-1, String.valueOf(e.getMessage())));
        } finally {
            if (client != null) {
                client.shutdown();
            }
        }
    }

    /**
     * Unlike request, the callback stays open: each notification and each observe failure is sent
     * with keepCallback set. Only a failure to create the client reaches callback.error.
     */
    public static void listen(JSONObject args, CallbackContext callback) {
        String url = args.optString("url");
        try {
            CoapClient client = client(url);
            // The answer to the cancel request comes to this handler too: nothing goes out once ended.
            AtomicBoolean ended = new AtomicBoolean();
            CoapObserveRelation relation = client.observe(new CoapHandler() {
                @Override
                public void onLoad(CoapResponse response) {
                    if (ended.get()) {
                        return;
                    }
                    keep(callback, PluginResult.Status.OK, ResultFactory.withObject(200, "OK", toJson(response)));
                }

                @Override
                public void onError() {
                    if (ended.get()) {
                        return;
                    }
                    keep(callback, PluginResult.Status.ERROR, ResultFactory.build(-1, "observe failed: " + url));
                }
            });
            // Replaces any earlier observation of the same URL. The old one is stopped after the
            // put, so its handler falls silent and its relation is cancelled while the new one is
            // already registered.
            Observation old = observations.put(url, new Observation(client, ended, relation));
            if (old != null) {
                stop(old);
            }
        } catch (IOException | IllegalArgumentException e) {
            callback.error(ResultFactory.build(-1, String.valueOf(e.getMessage())));
        }
    }

    /**
     * The entry is removed before it is stopped, so a second end for the same URL answers "not
     * observing".
     */
    public static void end(JSONObject args, CallbackContext callback) {
        String url = args.optString("url");
        Observation observation = observations.remove(url);
        if (observation == null) {
            callback.error(ResultFactory.build(-1, "not observing " + url));
            return;
        }
        stop(observation);
        callback.success(ResultFactory.message(200, "OK"));
    }

    public static void close(JSONObject args, CallbackContext callback) {
        // The null check skips a URL that an end call removed after the key was listed.
        for (String url : observations.keySet()) {
            Observation observation = observations.remove(url);
            if (observation != null) {
                stop(observation);
            }
        }
        // This is the same lock endpoint() takes, so destroying and clearing the field cannot
        // interleave with creating it. The next client() call starts a new endpoint.
        synchronized (CoapHelper.class) {
            if (endpoint != null) {
                endpoint.destroy();
                endpoint = null;
            }
        }
        callback.success(ResultFactory.message(200, "OK"));
    }

    /**
     * The flag is set first, so the answer to the cancel request and anything else the handler
     * still receives is dropped. proactiveCancel then sends the cancelling request before the
     * client is shut down.
     */
    private static void stop(Observation observation) {
        observation.ended.set(true);
        observation.relation.proactiveCancel();
        observation.client.shutdown();
    }

    /**
     * The page gets the response code's text and the payload as text. A JSONException is only
     * printed, and the object keeps whatever fields were already put.
     */
    private static JSONObject toJson(CoapResponse response) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", response.getCode().text);
            data.put("payload", response.getResponseText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void keep(CallbackContext callback, PluginResult.Status status, JSONObject result) {
        PluginResult pluginResult = new PluginResult(status, result);
        pluginResult.setKeepCallback(true);
        callback.sendPluginResult(pluginResult);
    }
}
