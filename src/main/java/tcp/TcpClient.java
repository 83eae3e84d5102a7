/*
 * Opens one socket to ip:port and runs all use of it on a single writer thread: connect, then each
 * send, then close, in the order they were called. A reader thread starts only after the connect
 * succeeds and passes each read to the handler as UTF-8 text.
 */
package tcp;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP connection to ip:port. Connecting and writing run on the client's own thread, reading on
 * another; each text the peer sends reaches the handler as a Message whose obj is that text.
 */
public class TcpClient {
    private static final String TAG = "TcpClient";

    private final Socket socket = new Socket();
    private final Handler handler;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public TcpClient(String ip, int port, Handler handler) {
        this.handler = handler;
        // Sends called before the connection is made queue behind this task, so they run after it.
        writer.execute(() -> {
            try {
                socket.connect(new InetSocketAddress(ip, port));
                new Thread(this::read, "TcpClient-read").start();
            } catch (IOException e) {
                Log.e(TAG, "connect " + ip + ":" + port, e);
            }
        });
    }

    private void read() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Each read becomes one message with what 0. A chunk ends where the read ended, so
                // one text from the peer may arrive split, or joined with the next.
                handler.obtainMessage(0, new String(buffer, 0, n, StandardCharsets.UTF_8)).sendToTarget();
            }
        } catch (IOException e) {
            // An exception after close is expected and is not logged.
            if (!socket.isClosed()) {
                Log.e(TAG, "read", e);
            }
        }
    }

    public void send(byte[] data) {
        writer.execute(() -> {
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.e(TAG, "send", e);
            }
        });
    }

    public void close() {
        // The close is queued behind pending sends. After shutdown, the executor rejects any new
        // send.
        writer.execute(() -> {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        });
        writer.shutdown();
    }
}
