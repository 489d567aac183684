package org.quaterix.reader;

import java.util.Arrays;

import org.quaterix.utils.ComUtils;

/**
 * The 40-byte header of a printer TCP frame, shaped as an IPv4 header and a TCP header: byte 0 =
 * 0x45, bytes 2-3 total frame length, byte 4 segment number (seqNo), byte 5 segment count (arcNo),
 * byte 10 CRC, byte 11 = 0, bytes 12-15 source IP, 16-19 destination IP, 20-21 source port, 22-23
 * destination port (big-endian).
 */
public class TcpHeader {

    public static final int SIZE = 40;

    private final byte[] body;

    public TcpHeader(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    public int getSeqNo() {
        return body[4] & 0xFF;
    }

    public int getArcNo() {
        return body[5] & 0xFF;
    }

    public String getDstIp() {
        return (body[16] & 0xFF) + "." + (body[17] & 0xFF) + "." + (body[18] & 0xFF) + "." + (body[19] & 0xFF);
    }

    public int getDstPort() {
        return (body[22] & 0xFF) << 8 | (body[23] & 0xFF);
    }

    /**
     * A header for the answer: source and destination swapped, the total length set and the CRC
     * byte computed over the header with bytes 10-11 zeroed.
     */
    public byte[] asResponse(int totalLength) {
        byte[] response = Arrays.copyOf(body, SIZE);
        System.arraycopy(body, 16, response, 12, 4);
        System.arraycopy(body, 12, response, 16, 4);
        System.arraycopy(body, 22, response, 20, 2);
        System.arraycopy(body, 20, response, 22, 2);
        response[2] = (byte) (totalLength >> 8);
        response[3] = (byte) totalLength;
        response[10] = 0;
        response[11] = 0;
        response[10] = ComUtils.byteCrc(response);
        return response;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TcpHeader && Arrays.equals(body, ((TcpHeader) o).body);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        return "tcp to " + getDstIp() + ":" + getDstPort() + " (" + getSeqNo() + "/" + getArcNo() + ")";
    }
}
