/*
 * Routes each call to the per-instance API registered under its instance number. Device packets go
 * by their recipient number, and a reconnect is passed on to all instances. An instance number
 * with no entry makes get return null, so the call fails with NullPointerException.
 */
package org.quaterix;

import java.util.Map;

import org.quaterix.reader.ComPacket;

import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;

public class QuateRixApiImpl implements InternalQuateRixApi{

    /**
     * Kept by reference, so instances added to the map later are reachable too.
     */
    private final Map<Integer, InternalQuateRixApi> quateRixApiMap;

    public QuateRixApiImpl(Map<Integer, InternalQuateRixApi> quateRixApiMap){
        this.quateRixApiMap = quateRixApiMap;
    }


    @Override
    public void addListener(QuateRixPacketListener listener, int instanceNumber) {
        quateRixApiMap.get(instanceNumber).addListener(listener, instanceNumber);
    }

    @Override
    public boolean isPrinterConnected(int instanceNumber) {
        return quateRixApiMap.get(instanceNumber).isPrinterConnected(instanceNumber);
    }

    @Override
    public ComplexResponse send(ComplexRequest request, int instanceNumber) {
        return quateRixApiMap.get(instanceNumber).send(request, instanceNumber);
    }

    @Override
    public void onCommandFromDevice(ComPacket packet) {
        quateRixApiMap.get(packet.getRecipientNumber()).onCommandFromDevice(packet);
    }

    @Override
    public void onReconnect() {
        quateRixApiMap.forEach((instanceNumber, internalQuateRixApi) -> internalQuateRixApi.onReconnect());
    }


}
