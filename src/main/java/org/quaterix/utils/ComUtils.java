package org.quaterix.utils;

import org.quaterix.config.ProxyConfig;

public class ComUtils {

    /**
     * The CRC text of a frame: the XOR of every byte after the first STX, up to and including the
     * last byte given (the ETX), as two upper-case hex digits.
     */
    public static String createCrc(byte[] frame) {
        int stxIndex = 0;
        while (stxIndex < frame.length && frame[stxIndex] != 0x02) {
            stxIndex++;
        }
        int crc = 0;
        for (int i = stxIndex + 1; i < frame.length; i++) {
            crc ^= frame[i] & 0xFF;
        }
        return String.format("%02X", crc);
    }

    /**
     * The XOR of all bytes.
     */
    public static byte byteCrc(byte[] bytes) {
        byte crc = 0;
        for (byte b : bytes) {
            crc ^= b;
        }
        return crc;
    }

    /**
     * True when printer 2 has both its physical and its virtual port set.
     */
    public static boolean checkConfigForTwoPrinters(ProxyConfig config) {
        return !config.getPhysicalPortPrinter2().isEmpty() && !config.getVirtualPortPrinter2().isEmpty();
    }
}
