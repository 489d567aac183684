/*
 * Feeds bytes to PackageReader and collects every packet it hands to the consumer. The boolean
 * selects the side: with false, the side reading printer output, the reader also recognises TCP
 * frames by their length and marks them ENDTCP; with true it does not. Frames may arrive split
 * across writes, control bytes come out as packets of their own, and a bad CRC gives an ERROR
 * packet.
 */
package org.quaterix.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quaterix.ProxyModel;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

class PackageReaderTest {

    private final List<ComPacket> packets = new ArrayList<>();

    /**
     * Each slice goes in an array three bytes longer with its real length as the count, so the
     * reader must honour the count and ignore the trailing zeros.
     */
    private void write(PackageReader reader, byte[]... slices) {
        for (byte[] slice : slices) {
            reader.write(Arrays.copyOf(slice, slice.length + 3), slice.length);
        }
    }

    @Test
    void requestSplitAcrossReadsIsOneFrame() {
        byte[] frame = ProxyModel.makeCommand(0x30, 0x41, ComPacket.STATUS.END, "2", "1").getPacketBody();
        PackageReader reader = new PackageReader(true, packets::add);
        // Split after bytes 3 and 9, the request still yields exactly one packet equal to the
        // whole frame.
        write(reader, Arrays.copyOfRange(frame, 0, 3), Arrays.copyOfRange(frame, 3, 9),
                Arrays.copyOfRange(frame, 9, frame.length));
        assertEquals(1, packets.size());
        ComPacket packet = packets.get(0);
        assertEquals(ComPacket.STATUS.END, packet.getStatus());
        assertEquals(0x41, packet.getPacketId());
        assertEquals("30", packet.getPacketCommand());
        assertTrue(Arrays.equals(frame, packet.getPacketBody()));
    }

    @Test
    void agentRequestKeepsAnIdAbove0x7F() {
        byte[] frame = ComUtils.makePiritRequestCommand(0xE4, "00", "");
        new PackageReader(true, packets::add).write(frame, frame.length);
        assertEquals(ComPacket.STATUS.END, packets.get(0).getStatus());
        // 0xE4 must come back as 228, not as a negative byte value.
        assertEquals(0xE4, packets.get(0).getPacketId());
    }

    @Test
    void controlBytesAreOwnPacketsAndNoiseIsDropped() {
        byte[] response = ComUtils.makePiritCommand(0x41, "04", "00", "0");
        byte[] stream = new byte[response.length + 4];
        stream[0] = 0x05;
        stream[1] = 0x7A; // noise
        System.arraycopy(response, 0, stream, 2, response.length);
        stream[response.length + 2] = 0x06;
        stream[response.length + 3] = 0x13;
        new PackageReader(false, packets::add).write(stream, stream.length);

        // 0x05 before the frame, and 0x06 and 0x13 after it, come out as packets of their own, and
        // the noise byte 0x7A as nothing.
        assertEquals(4, packets.size());
        assertTrue(packets.get(0).testCommand((byte) 0x05));
        assertEquals("", packets.get(0).getPacketCommand());
        assertEquals("04", packets.get(1).getPacketCommand());
        assertEquals("0", packets.get(1).getPacketValue());
        assertTrue(packets.get(2).testCommand((byte) 0x06));
        assertTrue(packets.get(3).testCommand((byte) 0x13));
        for (ComPacket packet : packets) {
            assertEquals(ComPacket.STATUS.END, packet.getStatus());
        }
    }

    @Test
    void frameWithWrongCrcIsError() {
        byte[] response = ComUtils.makePiritCommand(0x41, "00", "00", "0");
        // Flipping the lowest bit of the last byte must turn the packet into ERROR.
        response[response.length - 1] ^= 1;
        new PackageReader(false, packets::add).write(response, response.length);
        assertEquals(ComPacket.STATUS.ERROR, packets.get(0).getStatus());
    }

    @Test
    void tcpFrameIsReadByItsLengthOnPrinterSideOnly() {
        byte[] frame = new byte[TcpHeader.SIZE + 10];
        frame[0] = 0x45;
        frame[3] = (byte) frame.length;
        frame[4] = 1;
        frame[5] = 2;
        frame[16] = 127;
        frame[19] = 2;
        frame[22] = 0x1F;
        frame[23] = (byte) 0x90;
        Arrays.fill(frame, TcpHeader.SIZE, frame.length, (byte) 0x03);

        new PackageReader(true, packets::add).write(frame, frame.length);
        assertTrue(packets.stream().noneMatch(packet -> packet.getStatus() == ComPacket.STATUS.ENDTCP));
        packets.clear();

        write(new PackageReader(false, packets::add), Arrays.copyOfRange(frame, 0, 2),
                Arrays.copyOfRange(frame, 2, 30), Arrays.copyOfRange(frame, 30, frame.length));
        assertEquals(1, packets.size());
        ComPacket packet = packets.get(0);
        assertEquals(ComPacket.STATUS.ENDTCP, packet.getStatus());
        assertEquals("127.0.0.2", packet.getTcpHeader().getDstIp());
        assertEquals(8080, packet.getTcpHeader().getDstPort());
        assertEquals(1, packet.getTcpHeader().getSeqNo());
        assertEquals(2, packet.getTcpHeader().getArcNo());
        assertEquals(frame.length, packet.getPacketBody().length);
    }
}
