package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Frames;
import stubs.PosStub;
import stubs.PrinterStub;

/**
 * Without an agent service jar, an agent reaches printer 1 over TCP on agent_data_port.
 */
class AgentTcpTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static PrinterStub printer;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home);
        agentPort = ProxyRig.freePort();
        rig.config("physical_port=" + rig.pair("printer"), "physical_port2=", "virtual_port=" + rig.pair("pos"),
                "start_agent=true", "agent_data_port=" + agentPort, "use_dns_resolving=false");
        printer = new PrinterStub(rig.stubEnd("printer"), "0491000001");
        printer.start();
        rig.startMain();
    }

    @AfterAll
    static void stop() {
        printer.close();
        rig.close();
    }

    @Test
    void agentClientGetsThePrinterAnswer() throws Exception {
        PosStub agent = PosStub.tcp("localhost", agentPort);
        printer.setDeviceStatus(5);
        byte[] answer = agent.request("04");
        agent.close();
        assertEquals("00", Frames.error(answer));
        assertEquals(List.of("5"), Frames.fields(answer));
        assertEquals(1, printer.commandCount("04"));
    }
}
