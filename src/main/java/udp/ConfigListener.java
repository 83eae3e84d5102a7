package udp;

/**
 * Hears the datagrams a device sends back to a UdpClient.
 */
public interface ConfigListener {
    void onMessage(byte[] message);
}
