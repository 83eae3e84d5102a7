/*
 * Wraps one datagram socket on a port the system picks. send addresses every datagram to
 * host:port, and a daemon receiver thread passes each reply to the listener until close. If the
 * socket cannot be created, the constructor throws IllegalStateException.
 */
package udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A datagram socket that sends to host:port and hands each reply to the listener from its own
 * thread until it is closed.
 */
public class UdpClient {
    private final String host;
    private final int port;
    private final DatagramSocket socket;

    public UdpClient(String host, int port, ConfigListener listener) {
        this.host = host;
        this.port = port;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        // One buffer is reused for every receive, so the listener gets a copy cut to the
        // datagram's length. Datagrams longer than 2048 bytes arrive truncated.
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // close makes the blocked receive throw, which ends the thread here.
                    break;
                }
                listener.onMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        }, "UdpClient-" + host + ":" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public void send(byte[] data) throws IOException {
        // The host name is resolved again on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        Log.d("UdpClient", "sent " + data.length + " bytes to " + host + ":" + port);
    }

    public void close() {
        socket.close();
    }
}
