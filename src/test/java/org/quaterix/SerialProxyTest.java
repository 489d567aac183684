/*
 * The tests run in @Order and share one program, POS and printer stub, so each depends on what the
 * earlier ones left. The second relies on status 8 set in the first, and the third swaps the
 * printer stub for a new one on a new pair.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.Frames;
import stubs.PosStub;
import stubs.PrinterStub;

/**
 * The POS and the printer stand-in on socat pairs, the program between them as Main starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialProxyTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static PosStub pos;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home).onePrinter("start_agent=false", "use_dns_resolving=false", "log_level=DEBUG");
        rig.start();
        pos = PosStub.serial(rig.stubEnd("pos"));
    }

    @AfterAll
    static void stop() throws Exception {
        pos.close();
        rig.close();
    }

    /**
     * Checks the echoed command and the error code "00" before returning the fields;
     * LatePrinterTest uses it too.
     */
    static List<String> answer(byte[] frame, String command) {
        assertEquals(command, Frames.command(frame));
        assertEquals("00", Frames.error(frame));
        return Frames.fields(frame);
    }

    @Test
    @Order(1)
    void posCommandsGetThePrinterAnswers() throws Exception {
        assertEquals(List.of("0", "0", "0"), answer(pos.request("00"), "00"));
        rig.printer.setDeviceStatus(8);
        assertEquals(List.of("8"), answer(pos.request("04"), "04"));
        answer(pos.request("30", "2", "1"), "30");
        assertEquals(List.of("1"), answer(pos.request("31", "0"), "31"));
        answer(pos.request("21"), "21");
        // The image request is answered under command 55 with field 64, and the stub must have
        // seen exactly one 55.
        assertEquals(List.of("64"), answer(pos.image(64, 8), "55"));
        assertEquals(1, rig.printer.commandCount("55"));
    }

    @Test
    @Order(2)
    void statusComesFromTheCacheInTcpReadMode() throws Exception {
        Thread.sleep(2500);
        // After raiseEnq the program is in TCP read mode, where "04" is answered from the cache:
        // still 8 although the stub now holds 3, and the stub's count of 04 commands does not
        // grow.
        assertTrue(rig.printer.raiseEnq());
        rig.printer.setDeviceStatus(3);
        int asked = rig.printer.commandCount("04");
        assertEquals(List.of("8"), answer(pos.request("04"), "04"));
        assertEquals(asked, rig.printer.commandCount("04"));
        // any other command ends the TCP read mode
        answer(pos.request("00"), "00");
        assertEquals(List.of("3"), answer(pos.request("04"), "04"));
    }

    @Test
    @Order(3)
    void reconnectsWhenThePrinterIsPluggedBackIn() throws Exception {
        rig.printer.close();
        // Unplugging removes the pair's links; the 1.5 second pauses give the program time to
        // notice the loss and then the new port.
        rig.unplug("printer");
        Thread.sleep(1500);
        rig.pair("printer");
        rig.printer = new PrinterStub(rig.stubEnd("printer"), ProxyRig.SERIAL_NUMBER);
        rig.printer.start();
        Thread.sleep(1500);
        assertEquals(List.of("0", "0", "0"), answer(pos.request("00"), "00"));
        assertEquals(1, rig.printer.commandCount("00"));
    }
}
