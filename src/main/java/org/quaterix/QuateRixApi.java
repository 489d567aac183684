package org.quaterix;

import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;

/**
 * The instanceNumber argument selects which printer proxy handles the call.
 */
public interface QuateRixApi {

    /**
     * Synchronously sends command to device and returns response
     */
    ComplexResponse send(ComplexRequest request, int instanceNumber);

    /**
     * Adds packet listener.
     */
    void addListener(QuateRixPacketListener listener, int instanceNumber);

    boolean isPrinterConnected(int instanceNumber);
}
