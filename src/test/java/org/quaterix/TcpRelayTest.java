/*
 * Runs one program, one printer stub and three TCP server stubs for the whole class; the tests are
 * ordered because later ones rely on state from earlier ones, and the last one stops the OFD stub.
 * The printer stub carries the server addresses in its settings. The program writes derived
 * settings back into it, exchanges the stub's framed messages with the servers and routes POS
 * commands 79 and 23 through them.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.kkt.CommandResponse;
import stubs.Frames;
import stubs.PosStub;
import stubs.PrinterStub;
import stubs.TcpServerStub;

/**
 * The printer's TCP traffic through the program to the server stand-ins on 127.0.0.2 (OFD), .3
 * (OISM) and .4 (OKP), and the settings the program keeps in the printer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TcpRelayTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static PosStub pos;
    static TcpServerStub ofd;
    static TcpServerStub oism;
    static TcpServerStub okp;
    static int ofdPort;

    @BeforeAll
    static void start() throws Exception {
        // A count of 2 means the second failed exchange with a server turns its cool-down mode on,
        // as the last test checks.
        rig = new ProxyRig(home).onePrinter("start_agent=false", "cool_down_mode_counter=2", "log_level=DEBUG");
        ofdPort = ProxyRig.freePort();
        ofd = new TcpServerStub("127.0.0.2", ofdPort, false);
        // Port 0 lets the system pick a free port, read back through getPort.
        oism = new TcpServerStub("127.0.0.3", 0, false);
        okp = new TcpServerStub("127.0.0.4", 0, false);
        for (TcpServerStub server : List.of(ofd, oism, okp)) {
            server.start();
        }
        PrinterStub printer = rig.printer;
        printer.setSetting(77, "127.0.0.2");
        printer.setOfdPort(ofdPort);
        printer.setSetting(203, "127.0.0.3");
        printer.setOismPort(oism.getPort());
        // Setting 93 holds address and port together, and the first test expects them split into
        // settings 91 and 92.
        printer.setSetting(93, "127.0.0.4:" + okp.getPort());
        rig.start();
        pos = PosStub.serial(rig.stubEnd("pos"));
    }

    @AfterAll
    static void stop() throws Exception {
        pos.close();
        for (TcpServerStub server : List.of(ofd, oism, okp)) {
            server.stop();
        }
        rig.close();
    }

    /**
     * Polls for up to 100 times 100 ms, about 10 seconds, then asserts once more so a condition
     * that never holds fails the test.
     */
    static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get());
    }

    static String body(byte[] message) {
        // Skips the first Frames.MSG_HEADER bytes and decodes the rest as CP866.
        return new String(message, Frames.MSG_HEADER, message.length - Frames.MSG_HEADER, Frames.CP866);
    }

    @Test
    @Order(1)
    void settingsAreWrittenOnlyWhenTheyDiffer() throws Exception {
        await(() -> "127.0.0.2".equals(rig.printer.getSetting(75)) && "127.0.0.3".equals(rig.printer.getSetting(201))
                && "127.0.0.4".equals(rig.printer.getSetting(91)) && !rig.printer.getSetting(92).isEmpty());
        assertEquals(String.valueOf(okp.getPort()), rig.printer.getSetting(92));
        assertFalse(rig.printer.getSetting(73).isEmpty() || rig.printer.getSetting(73).startsWith("127."));

        // Corrupting setting 75 and asking for all settings again must cost exactly one more
        // command 12 once things settle, so equal settings are not rewritten.
        int writes = rig.printer.commandCount("12");
        rig.printer.setSetting(75, "0.0.0.0");
        ProxyRig.model(1).getSettings().requestAll();
        await(() -> "127.0.0.2".equals(rig.printer.getSetting(75)));
        Thread.sleep(1000);
        assertEquals(writes + 1, rig.printer.commandCount("12"));
    }

    @Test
    @Order(2)
    void ofdMessageInSegmentsGetsTheServerAnswer() throws Exception {
        byte[] message = new byte[600];
        Arrays.fill(message, (byte) 'm');
        byte[] answer = rig.printer.exchangeOfd(message);
        assertArrayEquals(message, ofd.received().poll(5, TimeUnit.SECONDS));
        assertNotNull(answer);
        // The OFD stub received the 600 bytes unchanged, and its reply body is "re:" followed by
        // them.
        assertEquals("re:" + new String(message), body(answer));
        assertEquals(0, rig.printer.crcErrorCount());
    }

    @Test
    @Order(3)
    void frameWithWrongCrcGetsNak() throws Exception {
        rig.printer.setBadCrc(true);
        try {
            // finally restores good CRCs so later tests do not inherit the bad ones.
            assertNull(rig.printer.exchangeOfd("bad".getBytes()));
        } finally {
            rig.printer.setBadCrc(false);
        }
        // The stub records one refusal, and nothing reaches the OFD stub within 500 ms.
        assertEquals(1, rig.printer.commandCount("refused: byte 15"));
        assertNull(ofd.received().poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(4)
    void checkMarkGoesToOismAndFnKeyToOkp() throws Exception {
        byte[] checkMark = pos.request("79", "1", "MARK");
        assertEquals("00", Frames.error(checkMark));
        assertEquals("MARK", new String(oism.received().poll(5, TimeUnit.SECONDS)));
        // The reply fields are the 1 sent and 7, the length of "re:MARK".
        assertEquals(List.of("1", String.valueOf("re:MARK".length())), Frames.fields(checkMark));

        byte[] openShift = pos.request("23");
        assertEquals("00", Frames.error(openShift));
        assertTrue(new String(okp.received().poll(5, TimeUnit.SECONDS)).startsWith("keys " + ProxyRig.SERIAL_NUMBER));
        assertTrue(rig.printer.isShiftOpen());
        // Opening the shift also sends OKP a message starting with "keys" and the printer's serial
        // number, and leaves no exclusive mode behind.
        assertFalse(ProxyRig.model(1).isExclusiveModeActive());
    }

    @Test
    @Order(5)
    void noticeReachesTheTcpHandler() throws Exception {
        BlockingQueue<CommandResponse> notices = new LinkedBlockingQueue<>();
        // The handler receives the notice the OFD stub adds to its answer; field 0 is "6", and the
        // printer stub's count for "79:6" is 1.
        ProxyRig.model(1).getPosKktInterceptor().registerTcpHandler(notices::add);
        ofd.setNotice(true);
        assertNotNull(rig.printer.exchangeOfd("n".getBytes()));
        CommandResponse notice = notices.poll(5, TimeUnit.SECONDS);
        assertNotNull(notice);
        assertEquals("6", notice.getString(0));
        assertEquals(1, rig.printer.commandCount("79:6"));
    }

    @Test
    @Order(6)
    void failingServerCoolsDown() throws Exception {
        ofd.stop();
        Mode coolDown = ProxyRig.model(1).getModeManager().getCoolDownMode("127.0.0.2", ofdPort);
        int failureReplies = rig.printer.commandCount("84");
        // With the OFD stub stopped, the first failure leaves cool-down off and the second turns
        // it on, each answered with command 84; the third exchange is refused.
        assertNull(rig.printer.exchangeOfd("one".getBytes()));
        assertFalse(coolDown.isNotExpired());
        assertNull(rig.printer.exchangeOfd("two".getBytes()));
        assertTrue(coolDown.isNotExpired());
        assertEquals(failureReplies + 2, rig.printer.commandCount("84"));
        assertNull(rig.printer.exchangeOfd("three".getBytes()));
        assertNotEquals(0, rig.printer.commandCount("refused: byte 13"));
    }
}
