package org.quaterix;

import org.quaterix.reader.ComPacket;

/**
 * Adds the inbound hooks that QuateRixApiImpl uses to route device packets and reconnects.
 */
public interface InternalQuateRixApi extends QuateRixApi{
    void onCommandFromDevice(ComPacket packet);

    void onReconnect();
}
