/*
 * Exercises the network bridge actions against real loopback peers. UDP sockets are created, used
 * and closed by id, and CoAP requests and observations run against an in-process Californium
 * server. TcpSocketTask's create, send, receive and close steps run directly, and checkUpdate
 * downloads a model page over HTTP, checks its MD5 and reuses the saved file. Jobs that report
 * more than once do so through a Results list whose entries carry keepCallback. Each peer binds
 * port 0, so the system picks a free port.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.wificonfig.TcpSocketTask;
import cn.alrolix.sigercare.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Bridge;
import testutil.Bridge.Results;

@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    /**
     * Reads the data object of the i-th result on r.
     */
    private static JSONObject data(Results r, int i) throws Exception {
        return r.json(i).getJSONObject("data");
    }

    /**
     * Sends msg from the given bridge socket to the given port on 127.0.0.1.
     */
    private static Results send(MainActivity a, String socket, String msg, int port) throws Exception {
        JSONObject arg = new JSONObject().put("socket", socket).put("msg", msg).put("ip", "127.0.0.1").put("port", port);
        return Bridge.call(a, "sendUdpMessage", "[" + arg + "]");
    }

    @Test
    public void udpSocketsExchangeBothWaysUntilClosed() throws Exception {
        MainActivity a = Bridge.launch();
        // createUdpSocket answers with the new socket's id as its data string.
        String s1 = Bridge.call(a, "createUdpSocket", "[{}]").json(0).getString("data");
        String s2 = Bridge.call(a, "createUdpSocket", "[{}]").json(0).getString("data");
        // receiveUdpMessage leaves a callback open that gets one result per datagram.
        Results in1 = Bridge.call(a, "receiveUdpMessage", "[{\"socket\":\"" + s1 + "\"}]");
        Results in2 = Bridge.call(a, "receiveUdpMessage", "[{\"socket\":\"" + s2 + "\"}]");
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each blocking receive fails after 5 s instead of hanging the test.
            peer.setSoTimeout(5000);
            // The peer learns socket 1's port from its datagram and answers it.
            assertEquals(200, send(a, s1, "hi", peer.getLocalPort()).json(0).getInt("code"));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            peer.receive(p);
            assertEquals("hi", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            // port1 is socket 1's local port, as seen from the peer.
            int port1 = p.getPort();
            // Socket 2 sends to socket 1. The result on in1 carries the text plus the sender's ip
            // and port.
            send(a, s2, "to one", port1).json(0);
            JSONObject got = data(in1, 0);
            assertEquals("to one", got.getString("msg"));
            assertEquals("127.0.0.1", got.getString("ip"));
            // Socket 1 replies to the port reported in that result, which reaches socket 2, and
            // socket 2's result in turn reports port1.
            send(a, s1, "to two", got.getInt("port")).json(0);
            assertEquals("to two", data(in2, 0).getString("msg"));
            assertEquals(port1, data(in2, 0).getInt("port"));
            // keepCallback keeps in1 open for more datagrams.
            assertTrue(in1.list.get(0).getKeepCallback());

            assertEquals(200, Bridge.call(a, "closeUdp", "[{\"socket\":\"" + s1 + "\"}]").json(0).getInt("code"));
            Results late = send(a, s1, "x", peer.getLocalPort());
            // Sending on a closed socket answers -1 with ERROR status.
            assertEquals(-1, late.json(0).getInt("code"));
            assertEquals(PluginResult.Status.ERROR.ordinal(), late.list.get(0).getStatus());
            // This datagram goes to socket 1's old port after the close, so in1 must not get it.
            peer.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), port1));
            Bridge.call(a, "closeUdp", "[{\"socket\":\"" + s2 + "\"}]").json(0);
            // Waits up to 300 ms for a second result; only the first one, "to one", has arrived.
            assertEquals(1, in1.await(2, 300).size());
        }
        // An id that was never created is answered with -1.
        assertEquals(-1, send(a, "nope", "x", 9).json(0).getInt("code"));
    }

    @Test
    public void coapRequestAndObservationUntilEnded() throws Exception {
        // Registers the CoAP and UDP settings modules, so the in-memory Configuration has their
        // entries.
        CoapConfig.register();
        UdpConfig.register();
        Configuration config = new Configuration();
        AtomicInteger value = new AtomicInteger();
        // Answers each GET with "v" plus the current value. setObservable lets clients observe the
        // resource, and changed() pushes a fresh response to them.
        CoapResource res = new CoapResource("obs") {
            @Override
            public void handleGET(CoapExchange exchange) {
                exchange.respond("v" + value.get());
            }
        };
        res.setObservable(true);
        CoapServer server = new CoapServer(config);
        CoapEndpoint ep = new CoapEndpoint.Builder().setConfiguration(config)
                .setInetSocketAddress(new InetSocketAddress("127.0.0.1", 0)).build();
        server.addEndpoint(ep);
        server.add(res);
        server.start();
        MainActivity a = Bridge.launch();
        String arg = "[{\"url\":\"coap://127.0.0.1:" + ep.getAddress().getPort() + "/obs\"}]";
        try {
            JSONObject got = data(Bridge.call(a, "requestCoap", arg), 0);
            // requestCoap reports the response code as a string, 2.05 here, together with the
            // payload text.
            assertEquals("2.05", got.getString("code"));
            assertEquals("v0", got.getString("payload"));

            // Result 0 is the initial value, and each changed() adds one more result, so result i
            // carries "v" plus i.
            Results obs = Bridge.call(a, "onCoap", arg);
            assertEquals("v0", data(obs, 0).getString("payload"));
            for (int i = 1; i <= 2; i++) {
                value.set(i);
                res.changed();
                assertEquals("v" + i, data(obs, i).getString("payload"));
            }
            assertTrue(obs.list.get(2).getKeepCallback());
            assertEquals(200, Bridge.call(a, "endCoap", arg).json(0).getInt("code"));
            value.set(3);
            res.changed();
            // After endCoap, the change to 3 brings no fourth result: await(4, 500) ends with
            // three.
            assertEquals(3, obs.await(4, 500).size());
        } finally {
            // Runs even when an assertion fails, so the bridge's CoAP client is closed and the
            // server's port is released.
            Bridge.call(a, "closeCoap", "[{}]").json(0);
            server.destroy();
        }
        // Neither side has written a Californium properties file into the working directory.
        assertTrue(!Files.exists(Paths.get("Californium3.properties")));
    }

    @Test
    public void tcpSocketTaskCreatesSendsHearsAndCloses() throws Exception {
        MainActivity a = Bridge.launch();
        // Listens on loopback only with a backlog of 1, and accept times out after 5 s.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // One Results collects every callback of the job in order: create, send, incoming
            // data, close.
            Results cb = new Results(Bridge.webView(a));
            JSONObject p = new JSONObject().put("method", "create").put("ip", "127.0.0.1").put("port", server.getLocalPort());
            new TcpSocketTask(a, p, cb).run();
            // create answers with the connection id that the later tasks use.
            String id = cb.json(0).getString("data");
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                new TcpSocketTask(a, new JSONObject().put("method", "send").put("tcpid", id).put("data", "ping"), cb).run();
                // send reports code 1, and the peer then reads exactly the four bytes.
                assertEquals(1, cb.json(1).getInt("code"));
                InputStream in = peer.getInputStream();
                byte[] buf = new byte[4];
                assertEquals(4, in.readNBytes(buf, 0, 4));
                assertEquals("ping", new String(buf, StandardCharsets.US_ASCII));
                peer.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
                // Data the peer writes comes back as a later result carrying the text.
                assertEquals("pong", cb.json(2).getString("data"));
                new TcpSocketTask(a, new JSONObject().put("method", "close").put("tcpid", id), cb).run();
                // close reports code 2, and the peer sees the end of the stream.
                assertEquals(2, cb.json(3).getInt("code"));
                assertEquals(-1, in.read());
            }
        }
        // An id that create never gave is answered with an error.
        Results unknown = new Results(Bridge.webView(a));
        new TcpSocketTask(a, new JSONObject().put("method", "send").put("tcpid", "none").put("data", "ping"), unknown).run();
        new TcpSocketTask(a, new JSONObject().put("method", "close").put("tcpid", "none"), unknown).run();
        // The send and the close on an unknown id both answer with ERROR.
        for (PluginResult result : unknown.await(2, 1000)) assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(2, unknown.size());
    }

    @Test
    public void checkUpdateFetchesOnceAndRejectsWrongMd5() throws Exception {
        byte[] page = "<html>model</html>".getBytes(StandardCharsets.UTF_8);
        // %032x keeps the leading zeros that BigInteger drops, giving the 32-digit lowercase hex
        // form.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(page)));
        AtomicInteger hits = new AtomicInteger();
        String[] token = new String[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts fetches and records the token header of each request.
        http.createContext("/m", ex -> {
            hits.incrementAndGet();
            token[0] = ex.getRequestHeaders().getFirst("token");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        http.start();
        try {
            MainActivity a = Bridge.launch();
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/m";
            String arg = "[{\"model\":\"lamp.html\",\"token\":\"tk\",\"downloadUrl\":\"" + url + "\",\"checkMd5\":\"";
            // checkUpdate downloads the page to a local file and answers with its path in url.
            JSONObject first = Bridge.call(a, "checkUpdate", arg + md5 + "\"}]").json(0);
            String path = first.getString("url");
            assertEquals(200, first.getInt("code"));
            assertEquals("<html>model</html>", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            assertEquals("tk", token[0]);
            // An uppercase checksum matches the saved file too, so the second call returns the
            // same path without fetching again.
            assertEquals(path, Bridge.call(a, "checkUpdate", arg + md5.toUpperCase() + "\"}]").json(0).getString("url"));
            assertEquals(1, hits.get());

            Results load = Bridge.call(a, "loadUrl", "[{\"url\":\"" + path + "\"}]");
            WebView view = (WebView) Bridge.webView(a).getView();
            shadowOf(view).getWebViewClient().onPageStarted(view, "file://" + path, null);
            shadowOf(view).getWebViewClient().onPageFinished(view, "file://" + path);
            assertEquals(200, load.json(0).getInt("code"));

            // A checksum that matches nothing triggers a second fetch and then answers -1.
            Results bad = Bridge.call(a, "checkUpdate", arg + "0123\"}]");
            assertEquals(-1, bad.json(0).getInt("code"));
            assertEquals(2, hits.get());
        } finally {
            http.stop(0);
        }
    }
}
