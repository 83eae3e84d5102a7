package packet;

/**
 * A frame carrying (part of) a message.
 */
public class DataPacket extends Packet {
    private final byte[] payload;

    public DataPacket(byte[] payload) {
        super(TYPE_DATA);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
