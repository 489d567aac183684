/*
 * Checks that getSerialNumberValue returns the field after the echoed parameter, with fields
 * separated by 0x1C, and an empty string for a reply with error code "01" and no data.
 */
package org.quaterix.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

class ComPacketTest {

    @Test
    void serialNumberIsTheFieldAfterTheEchoedParameter() {
        ComPacket answer = new ComPacket(ComUtils.makePiritCommand(0xE4, "02", "00", "1\u001c0491234567"));
        assertEquals("0491234567", answer.getSerialNumberValue());
        assertEquals("", new ComPacket(ComUtils.makePiritCommand(0xE4, "02", "01", "")).getSerialNumberValue());
    }
}
