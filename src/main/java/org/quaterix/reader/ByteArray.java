package org.quaterix.reader;

/**
 * One chunk of image bytes.
 */
public class ByteArray {

    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
