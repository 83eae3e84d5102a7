package packet;

/**
 * One frame between phone and device: byte 0 the type (0 ack, 1 data), byte 1 the packet id,
 * byte 2 1 when more frames of the same message follow and 0 on its last, then the payload.
 */
public abstract class Packet {
    public static final byte TYPE_ACK = 0;
    public static final byte TYPE_DATA = 1;
    public static final int HEADER_LENGTH = 3;

    private final int type;

    protected Packet(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
