/*
 * Unit tests FnExclusiveMode without a model (null) and with three fixed durations. request builds
 * a packet from an int command code through ProxyModel.makeCommand, and response builds an answer
 * frame through makePiritCommand. The tests cover three cases. An agent waits while a POS document
 * is open, until the POS gets its answer to "31". Cancelled agent packets are discarded, except a
 * decrypt that follows an encrypt. During an encrypt exchange, POS command 0x42 is held back while
 * 0x00 passes.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.quaterix.reader.ComPacket;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

class FnExclusiveModeTest {

    private final FnExclusiveMode mode = new FnExclusiveMode(null, Duration.ofSeconds(10), Duration.ofSeconds(5),
            Duration.ofMillis(200));

    /**
     * The int code is written in hex so that 0x30 matches the command string "30" used in
     * responses.
     */
    static ComPacket request(int id, int command, String... params) {
        return ProxyModel.makeCommand(command, id, ComPacket.STATUS.END, params);
    }

    static ComPacket response(int id, String command, String error, String fields) {
        return new ComPacket(ComUtils.makePiritCommand(id, command, error, fields), ComPacket.STATUS.END, id, command);
    }

    @Test
    void agentWaitsWhilePosDocumentIsOpen() {
        ComPacket agentPacket = request(0x19, 0x00);
        assertTrue(mode.sendFromPos(request(0x40, 0x30, "2")));
        // WAIT rather than DISCARD, so the same packet can be offered again once the document
        // closes.
        assertEquals(FnExclusiveMode.Result.WAIT, mode.sendFromAgent(agentPacket));

        mode.onResponseToPos(response(0x41, "31", "00", "5"));
        assertEquals(FnExclusiveMode.Result.ALLOW, mode.sendFromAgent(agentPacket));
    }

    @Test
    void cancelledPacketsAreDiscardedButTheDecryptAfterAnEncrypt() {
        ComPacket status = request(0x19, 0x00);
        status.setCancelled(true);
        assertEquals(FnExclusiveMode.Result.DISCARD, mode.sendFromAgent(status));

        assertEquals(FnExclusiveMode.Result.ALLOW, mode.sendFromAgent(request(0x1a, 0x79, "17")));
        ComPacket decrypt = request(0x1b, 0x79, "18");
        decrypt.setCancelled(true);
        // The same cancelled decrypt passes once and is discarded on the next send, so the pass
        // after an encrypt is used up by one packet.
        assertEquals(FnExclusiveMode.Result.ALLOW, mode.sendFromAgent(decrypt));
        assertEquals(FnExclusiveMode.Result.DISCARD, mode.sendFromAgent(decrypt));
    }

    @Test
    void encryptExchangeHoldsBackUnsafePosCommands() {
        assertEquals(FnExclusiveMode.Result.ALLOW, mode.sendFromAgent(request(0x1a, 0x79, "17")));
        // allowedInfo is false for as long as the encrypt exchange is open.
        assertFalse(mode.allowedInfo());
        assertFalse(mode.sendFromPos(request(0x40, 0x42, "item")));
        assertTrue(mode.sendFromPos(request(0x41, 0x00)));

        // The agent's answer to the decrypt ends the exchange, and the held-back POS command is
        // then let through.
        mode.onResponseToAgent(response(0x1b, "79", "00", "18"));
        assertTrue(mode.allowedInfo());
        assertTrue(mode.sendFromPos(request(0x40, 0x42, "item")));
    }
}
