// Stand-in helpers: the printer's serial framing (request/response frames, control bytes, TCP frames), shared by the stubs.
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds and parses the printer's frames.
 */
public final class Frames {
    public static final Charset CP866 = Charset.forName("cp866");
    public static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15, DC3 = 0x13, FS = 0x1C;
    public static final int TCP_MARK = 0x45, TCP_HEADER = 40, MSG_HEADER = 30;

    private Frames() {
    }

    /** XOR of bytes from..to (inclusive) as two upper-case hex chars. */
    public static String crc(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i <= to; i++) {
            crc ^= b[i] & 0xFF;
        }
        return String.format("%02X", crc);
    }

    /** STX "PIRI" id cmd params(each + FS) ETX CRC. */
    public static byte[] request(int id, String cmd, String... params) {
        return frame(true, id, cmd, null, Arrays.asList(params));
    }

    /** STX id cmd error fields(each + FS) ETX CRC. */
    public static byte[] response(int id, String cmd, String error, List<String> fields) {
        return frame(false, id, cmd, error, fields);
    }

    private static byte[] frame(boolean request, int id, String cmd, String error, List<String> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        if (request) {
            out.writeBytes("PIRI".getBytes(CP866));
        }
        out.write(id & 0xFF);
        out.writeBytes(cmd.getBytes(CP866));
        if (error != null) {
            out.writeBytes(error.getBytes(CP866));
        }
        for (String s : items) {
            out.writeBytes(s.getBytes(CP866));
            out.write(FS);
        }
        out.write(ETX);
        byte[] b = out.toByteArray();
        out.writeBytes(crc(b, 1, b.length - 1).getBytes(CP866));
        return out.toByteArray();
    }

    public static boolean isFrame(byte[] f) {
        return f.length > 4 && f[0] == STX;
    }

    public static boolean isRequest(byte[] f) {
        return isFrame(f) && f.length > 8 && new String(f, 1, 4, CP866).equals("PIRI");
    }

    public static boolean isTcp(byte[] f) {
        return f.length >= TCP_HEADER && (f[0] & 0xFF) == TCP_MARK;
    }

    public static boolean isByte(byte[] f, byte b) {
        return f.length == 1 && f[0] == b;
    }

    public static int id(byte[] f) {
        return f[isRequest(f) ? 5 : 1] & 0xFF;
    }

    public static String command(byte[] f) {
        return new String(f, isRequest(f) ? 6 : 2, 2, CP866);
    }

    /** Error code of a response frame. */
    public static String error(byte[] f) {
        return new String(f, 4, 2, CP866);
    }

    /** Fields of a response frame. */
    public static List<String> fields(byte[] f) {
        return split(f, 6);
    }

    /** Params of a request frame; the last FS is optional. */
    public static List<String> params(byte[] f) {
        return split(f, 8);
    }

    /** True when the CRC chars after ETX match. */
    public static boolean crcOk(byte[] f) {
        // Unlike ComUtils.createCrc, which starts its XOR after the first STX it finds in the
        // frame, this check XORs from index 1 up to the ETX three bytes before the end. So it
        // agrees with that method only when the frame starts with STX at index 0 and ends with
        // exactly ETX and two CRC characters.
        int etx = f.length - 3;
        return etx > 0 && f[etx] == ETX && crc(f, 1, etx).equals(new String(f, etx + 1, 2, CP866));
    }

    private static List<String> split(byte[] f, int from) {
        List<String> list = new ArrayList<>();
        int etx = f.length - 3;
        int start = from;
        for (int i = from; i < etx; i++) {
            if (f[i] == FS) {
                list.add(new String(f, start, i - start, CP866));
                start = i + 1;
            }
        }
        if (start < etx) {
            list.add(new String(f, start, etx - start, CP866));
        }
        return list;
    }

    /** One line for the logs. */
    public static String describe(byte[] f) {
        if (f == null) {
            return "null";
        }
        if (isRequest(f)) {
            return "req id=" + id(f) + " " + command(f) + " " + params(f);
        }
        if (isFrame(f)) {
            return "resp id=" + id(f) + " " + command(f) + " err=" + error(f) + " " + fields(f);
        }
        if (isTcp(f)) {
            return "tcp " + f.length + " bytes to " + ip(f, 16) + ":" + u16(f, 22) + " (" + (f[4] & 0xFF) + "/" + (f[5] & 0xFF) + ")";
        }
        return f.length == 1 ? String.format("byte %02X", f[0] & 0xFF) : "raw " + f.length + " bytes";
    }

    /** Printer TCP frame: 40-byte header + payload; wholeCrc: CRC over the frame, else over the header only. */
    public static byte[] tcpFrame(byte[] payload, int seq, int arc, String srcIp, int srcPort, String dstIp, int dstPort,
                                  boolean wholeCrc) {
        byte[] f = new byte[TCP_HEADER + payload.length];
        f[0] = (byte) TCP_MARK;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) seq;
        f[5] = (byte) arc;
        putIp(f, 12, srcIp);
        putIp(f, 16, dstIp);
        f[20] = (byte) (srcPort >> 8);
        f[21] = (byte) srcPort;
        f[22] = (byte) (dstPort >> 8);
        f[23] = (byte) dstPort;
        System.arraycopy(payload, 0, f, TCP_HEADER, payload.length);
        // With wholeCrc false, this gives the same byte as TcpHeader.asResponse, which XORs only
        // the 40 header bytes with bytes 10-11 zeroed. With wholeCrc true, the payload bytes are
        // XORed in as well, which TcpHeader never does.
        f[10] = tcpCrc(f, wholeCrc ? f.length : TCP_HEADER);
        return f;
    }

    /** XOR of the first len bytes, bytes 10-11 taken as 0. */
    public static byte tcpCrc(byte[] f, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (i == 10 || i == 11) ? 0 : f[i] & 0xFF;
        }
        return (byte) crc;
    }

    public static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    public static String ip(byte[] b, int at) {
        return (b[at] & 0xFF) + "." + (b[at + 1] & 0xFF) + "." + (b[at + 2] & 0xFF) + "." + (b[at + 3] & 0xFF);
    }

    private static void putIp(byte[] f, int at, String ip) {
        String[] parts = ip == null || ip.isBlank() ? new String[0] : ip.trim().split("\\.");
        for (int i = 0; i < 4 && parts.length == 4; i++) {
            f[at + i] = (byte) Integer.parseInt(parts[i]);
        }
    }

    /** 30-byte message header (bytes 24-25 = body length LE) + body. */
    public static byte[] message(byte[] head, byte[] body) {
        byte[] m = new byte[MSG_HEADER + body.length];
        if (head != null) {
            System.arraycopy(head, 0, m, 0, MSG_HEADER);
        }
        m[24] = (byte) body.length;
        m[25] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, m, MSG_HEADER, body.length);
        return m;
    }

    public static int messageLength(byte[] head) {
        return (head[24] & 0xFF) | (head[25] & 0xFF) << 8;
    }

    /**
     * Splits a byte stream into STX frames, TCP frames (0x45 + length) and single bytes.
     * With raw(n) set, the next item is the next n bytes as they are.
     */
    public static final class Reader {
        private byte[] buf = new byte[0];
        private int len;
        private int raw = -1;

        public void feed(byte[] b, int n) {
            if (len + n > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(len + n, buf.length * 2));
            }
            System.arraycopy(b, 0, buf, len, n);
            len += n;
        }

        public void raw(int n) {
            raw = n;
        }

        /** Ends raw mode, returns the bytes buffered so far. */
        public byte[] cancelRaw() {
            raw = -1;
            return take(len);
        }

        /** The next complete item, or null. */
        public byte[] next() {
            if (raw >= 0) {
                if (len < raw) {
                    return null;
                }
                int n = raw;
                raw = -1;
                return take(n);
            }
            if (len == 0) {
                return null;
            }
            if (buf[0] == STX) {
                int from = len >= 5 && new String(buf, 1, 4, CP866).equals("PIRI") ? 6 : 2;
                for (int i = from; i + 2 < len; i++) {
                    if (buf[i] == ETX) {
                        return take(i + 3);
                    }
                }
                return null;
            }
            if ((buf[0] & 0xFF) == TCP_MARK) {
                if (len < 4) {
                    return null;
                }
                int size = u16(buf, 2);
                if (size < TCP_HEADER) {
                    return take(1);
                }
                return len >= size ? take(size) : null;
            }
            return take(1);
        }

        private byte[] take(int n) {
            byte[] item = Arrays.copyOf(buf, n);
            System.arraycopy(buf, n, buf, 0, len - n);
            len -= n;
            return item;
        }
    }
}
