package org.quaterix.reader;

public interface PackageReaderListener {

    /**
     * A complete packet read from the stream.
     */
    void command(ComPacket packet);
}
