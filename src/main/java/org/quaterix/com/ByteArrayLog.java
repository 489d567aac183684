package org.quaterix.com;

import org.quaterix.reader.ComPacket;

/**
 * Bytes for the log: as text with control bytes shown as &lt;XX&gt;, or as hex only.
 */
public class ByteArrayLog {

    private final byte[] bytes;
    private final boolean hexOnly;

    public ByteArrayLog(byte[] bytes) {
        this(bytes, false);
    }

    private ByteArrayLog(byte[] bytes, boolean hexOnly) {
        this.bytes = bytes;
        this.hexOnly = hexOnly;
    }

    public static ByteArrayLog onlyHex(byte[] bytes) {
        return new ByteArrayLog(bytes, true);
    }

    @Override
    public String toString() {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int value = b & 0xFF;
            if (hexOnly) {
                sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", value));
            } else if (value < 0x20 || value == 0x7F) {
                sb.append(String.format("<%02X>", value));
            } else {
                sb.append(new String(new byte[]{b}, ComPacket.CP_866));
            }
        }
        return sb.toString();
    }
}
