package org.quaterix;

/**
 * Callbacks for packet events that change counters or cash info, and for reconnects.
 */
public interface QuateRixPacketListener {

    /**
     * On any commands changing counters counts.
     */
    void onCountersChanged();

    /**
     * On any command changing cash info.
     */
    void onCashInfoChanged();

    /**
     * On reconnect
     */
    void onReconnect();
}
