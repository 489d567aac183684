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

/**
 * Without an agent service jar, an agent reaches printer 1 over TCP on agent_data_port.
 */
class AgentTcpTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        agentPort = ProxyRig.freePort();
        rig = new ProxyRig(home).onePrinter("start_agent=true", "agent_data_port=" + agentPort,
                "use_dns_resolving=false");
        rig.start();
    }

    @AfterAll
    static void stop() {
        rig.close();
    }

    @Test
    void agentClientGetsThePrinterAnswer() throws Exception {
        PosStub agent = PosStub.tcp("localhost", agentPort);
        rig.printer.setDeviceStatus(5);
        byte[] answer = agent.request("04");
        // An empty first field keeps its separator, so the fields after it keep their places.
        assertEquals(List.of("", "0"), Frames.fields(agent.request("02", "")));
        agent.close();
        assertEquals("00", Frames.error(answer));
        assertEquals(List.of("5"), Frames.fields(answer));
        assertEquals(1, rig.printer.commandCount("04"));
    }
}
