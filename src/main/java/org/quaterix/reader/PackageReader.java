package org.quaterix.reader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.quaterix.utils.ComUtils;

/**
 * Splits a byte stream, which may arrive in any slices, into packets: STX frames (requests with
 * "PIRI" before the id, or responses without it), single control bytes (ENQ, ACK, NAK, DC3) and,
 * on the printer side, TCP frames that start with 0x45 and carry their length in bytes 2-3.
 * Bytes between packets that start none of them are dropped.
 */
public class PackageReader {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte TCP_START = 0x45;
    private static final byte[] CONTROL_BYTES = {0x05, 0x06, 0x15, 0x13};

    private enum State { IDLE, FRAME, CRC, TCP }

    private final boolean withPassword;
    private final PackageReaderListener listener;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private State state = State.IDLE;
    private int crcLeft;
    private int tcpLength;

    /**
     * @param withPassword the frames are requests, with "PIRI" before the id; otherwise they are
     *                     responses, and TCP frames may come too
     */
    public PackageReader(boolean withPassword, PackageReaderListener listener) {
        this.withPassword = withPassword;
        this.listener = listener;
    }

    public synchronized void write(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            accept(data[i]);
        }
    }

    private int idIndex() {
        return withPassword ? 5 : 1;
    }

    private void accept(byte b) {
        switch (state) {
            case IDLE:
                if (b == STX) {
                    start(b, State.FRAME);
                } else if (isControlByte(b)) {
                    listener.command(new ComPacket(new byte[]{b}, ComPacket.STATUS.END, null, ""));
                } else if (!withPassword && b == TCP_START) {
                    start(b, State.TCP);
                }
                break;
            case FRAME:
                frame.write(b);
                // the id and the command may hold any byte, ETX counts only after them
                if (b == ETX && frame.size() > idIndex() + 3) {
                    state = State.CRC;
                    crcLeft = 2;
                }
                break;
            case CRC:
                frame.write(b);
                if (--crcLeft == 0) {
                    state = State.IDLE;
                    listener.command(toPacket(frame.toByteArray()));
                }
                break;
            case TCP:
                frame.write(b);
                byte[] bytes = frame.toByteArray();
                if (bytes.length == 4) {
                    tcpLength = (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
                    if (tcpLength < TcpHeader.SIZE) {
                        state = State.IDLE;
                    }
                } else if (bytes.length == tcpLength) {
                    state = State.IDLE;
                    listener.command(new ComPacket(bytes, ComPacket.STATUS.ENDTCP, null, null,
                            new TcpHeader(Arrays.copyOf(bytes, TcpHeader.SIZE))));
                }
                break;
        }
    }

    private void start(byte b, State newState) {
        frame.reset();
        frame.write(b);
        state = newState;
    }

    private static boolean isControlByte(byte b) {
        for (byte control : CONTROL_BYTES) {
            if (control == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * A frame whose CRC text does not match gets status ERROR.
     */
    private ComPacket toPacket(byte[] bytes) {
        int id = bytes[idIndex()] & 0xFF;
        String command = new String(bytes, idIndex() + 1, 2, ComPacket.CP_866);
        String crc = new String(bytes, bytes.length - 2, 2, ComPacket.CP_866);
        boolean valid = crc.equalsIgnoreCase(ComUtils.createCrc(Arrays.copyOf(bytes, bytes.length - 2)));
        return new ComPacket(bytes, valid ? ComPacket.STATUS.END : ComPacket.STATUS.ERROR, id, command);
    }
}
