package packet;

/**
 * The device's answer to a data frame: it carries the id of the frame it received.
 */
public class AckPacket extends Packet {
    private final byte ackId;

    public AckPacket(byte ackId) {
        super(TYPE_ACK);
        this.ackId = ackId;
    }

    public byte getAckId() {
        return ackId;
    }
}
