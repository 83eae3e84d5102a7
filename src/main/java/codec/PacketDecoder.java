package codec;

import java.util.Arrays;

import packet.AckPacket;
import packet.DataPacket;
import packet.Packet;

/**
 * Reads one frame the device sent; null when it is too short or of an unknown type.
 */
public class PacketDecoder {
    public static Packet decode(byte[] frame) {
        if (frame == null || frame.length < Packet.HEADER_LENGTH) {
            return null;
        }
        switch (frame[0]) {
            case Packet.TYPE_ACK:
                return new AckPacket(frame[1]);
            case Packet.TYPE_DATA:
                return new DataPacket(Arrays.copyOfRange(frame, Packet.HEADER_LENGTH, frame.length));
            default:
                return null;
        }
    }
}
