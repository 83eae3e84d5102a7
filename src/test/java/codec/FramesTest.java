/*
 * Tests the framing codec. encodeFrames splits a UTF-8 message into frames, each with a three-byte
 * header of type, index and more-flag. PacketDecoder turns a frame back into a packet, or into
 * null when it cannot read it.
 */
package codec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import packet.*;

public class FramesTest {
    @Test
    public void longMessageSplitsIntoNumberedFramesThatReassemble() {
        String msg = "\u00e9".repeat(121) + "x"; // 243 bytes: 241 + 2, a char cut in two
        List<byte[]> frames = MessageParser.encodeFrames(msg);
        // With at most 241 payload bytes per frame (244 minus the header), 243 bytes need two
        // frames, and the é split across them is rebuilt when the payloads are joined.
        assertEquals(2, frames.size());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            byte[] f = frames.get(i);
            assertTrue(f.length <= 244);
            assertEquals(i, f[1]);
            // Byte 2 is 1 on every frame except the last.
            assertEquals(i == 0 ? 1 : 0, f[2]);
            all.write(((DataPacket) PacketDecoder.decode(f)).getPayload(), 0, f.length - 3);
        }
        assertEquals(msg, new String(all.toByteArray(), StandardCharsets.UTF_8));
        // An empty message still yields one frame, flagged as the last.
        assertEquals(0, MessageParser.encodeFrames("").get(0)[2]);
    }

    @Test
    public void decodeReadsAcksAndGivesNullForWhatItCannotRead() {
        Packet ack = PacketDecoder.decode(new byte[] {0, (byte) 200, 0});
        assertEquals(0, ack.getType());
        assertEquals((byte) 200, ((AckPacket) ack).getAckId());
        assertNull(PacketDecoder.decode(null));
        assertNull(PacketDecoder.decode(new byte[] {1, 0}));
        assertNull(PacketDecoder.decode(new byte[] {7, 0, 0, 1}));
    }
}
