/*
 * Starts one program serving two printer stubs, each with its own socat pairs, and checks that
 * requests reach the right printer. They come from the TCP POS, the serial POS or the agent API
 * for instance 2. Both tests share the program started in @BeforeAll.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.InfoCommandRequest;
import stubs.Frames;
import stubs.PosStub;
import stubs.PrinterStub;

/**
 * Two printers side by side; printer 1's POS connects by TCP (and
 * goes on being served after a connection is reset), printer 2's through its virtual port.
 */
class PosTcpAndTwoPrintersTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static PrinterStub printer2;
    static int posPort;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home);
        posPort = ProxyRig.freePort();
        rig.config("physical_port=" + rig.pair("printer1"), "virtual_port=" + rig.pair("pos1"),
                "start_pos_ip=true", "pos_tcp_port=" + posPort, "virtual_port_out=" + rig.stubEnd("pos1"),
                "physical_port2=" + rig.pair("printer2"), "virtual_port2=" + rig.pair("pos2"),
                "start_agent=local", "use_dns_resolving=false");
        rig.printer = new PrinterStub(rig.stubEnd("printer1"), "0491000001");
        // Distinct device statuses, 1 and 2, make the "04" reply tell which printer answered.
        rig.printer.setDeviceStatus(1);
        printer2 = new PrinterStub(rig.stubEnd("printer2"), "0491000002");
        printer2.setDeviceStatus(2);
        // Started by hand, since rig.start starts only rig.printer.
        printer2.start();
        rig.start();
    }

    @AfterAll
    static void stop() {
        printer2.close();
        rig.close();
    }

    @Test
    void eachPosGetsItsOwnPrinter() throws Exception {
        PosStub tcpPos = PosStub.tcp("localhost", posPort);
        PosStub serialPos = PosStub.serial(rig.stubEnd("pos2"));
        assertEquals(List.of("1"), Frames.fields(tcpPos.request("04")));
        assertEquals(List.of("2"), Frames.fields(serialPos.request("04")));
        assertEquals(List.of("0", "0", "0"), Frames.fields(tcpPos.request("00")));
        tcpPos.close();
        serialPos.close();
        // Setting SO_LINGER on with a zero timeout makes close send a reset instead of a normal
        // shutdown; the 200 ms pause lets the program accept the connection first.
        try (Socket reset = new Socket("localhost", posPort)) {
            Thread.sleep(200);
            reset.setSoLinger(true, 0);
        }
        Thread.sleep(200);
        // A new connection after the reset must still be served.
        PosStub nextPos = PosStub.tcp("localhost", posPort);
        assertEquals(List.of("0", "0", "0"), Frames.fields(nextPos.request("00")));
        nextPos.close();
    }

    @Test
    void agentRequestForInstanceTwoReachesPrinterTwo() {
        InfoCommandRequest status = new InfoCommandRequest("04");
        // Instance number 2 routes the request to printer 2, so field 0 of the status reply is
        // "2".
        String answer = QuateRixApiHolder.getApi().send(new ComplexRequest("status", List.of(status)), 2)
                .getResponses().get(status).getString(0);
        assertEquals("2", answer);
    }
}
