package codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import packet.Packet;

/**
 * Splits a message into data frames that each fit one BLE write: with an MTU of 247 a write
 * carries 244 bytes (3 go to the ATT header), so a frame holds up to 241 payload bytes. Frames
 * are numbered from 0; all but the last say that more follow.
 */
public class MessageParser {
    public static final int MTU = 247;
    public static final int MAX_FRAME_LENGTH = MTU - 3;
    public static final int MAX_PAYLOAD_LENGTH = MAX_FRAME_LENGTH - Packet.HEADER_LENGTH;

    public static List<byte[]> encodeFrames(String message) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        int count = Math.max(1, (bytes.length + MAX_PAYLOAD_LENGTH - 1) / MAX_PAYLOAD_LENGTH);
        List<byte[]> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * MAX_PAYLOAD_LENGTH;
            byte[] payload = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + MAX_PAYLOAD_LENGTH));
            byte[] frame = new byte[Packet.HEADER_LENGTH + payload.length];
            frame[0] = Packet.TYPE_DATA;
            frame[1] = (byte) i;
            frame[2] = (byte) (i < count - 1 ? 1 : 0);
            System.arraycopy(payload, 0, frame, Packet.HEADER_LENGTH, payload.length);
            frames.add(frame);
        }
        return frames;
    }
}
