/*
 * Immutable pairing of a numeric packet id with the InfoCommandRequest sent under it; toString
 * prints both fields.
 */
package org.quaterix;

import ru.vallera.kkt.InfoCommandRequest;

public class RequestedCommand {

    private final int packetId;
    private final InfoCommandRequest request;

    public RequestedCommand(int packetId, InfoCommandRequest request) {
        super();
        this.packetId = packetId;
        this.request = request;
    }

    public int getPacketId() {
        return packetId;
    }

    public InfoCommandRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "RequestedCommand{packetId=" + packetId + ", request=" + request + '}';
    }
}
