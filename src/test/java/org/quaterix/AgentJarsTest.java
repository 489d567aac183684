/*
 * Builds AgentService.jar in the temporary home and DkktAgent.jar in its dkkt subfolder, then
 * starts one printer with start_agent=true. The dkkt folder is given as dkkt_lib_path and a free
 * port as agent_data_port. The test passes when both agents report a status event and nothing
 * accepts connections on the agent port.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.agent.AgentServiceStarter;
import ru.vallera.dkkt.DkktAgentStarter;
/**
 * AgentService.jar in the home dir and DkktAgent.jar in dkkt_lib_path, started from their manifests.
 */
class AgentJarsTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        Path dkktDir = Files.createDirectory(home.resolve("dkkt"));
        ProxyRig.jar(home.resolve("AgentService.jar"), AgentServiceStarter.class);
        ProxyRig.jar(dkktDir.resolve("DkktAgent.jar"), DkktAgentStarter.class);
        // A free port is taken so the refused connection at the end shows that no agent TCP server
        // started, rather than that the port was busy.
        agentPort = ProxyRig.freePort();
        rig = new ProxyRig(home).onePrinter("start_agent=true", "dkkt_lib_path=" + dkktDir,
                "agent_data_port=" + agentPort, "use_dns_resolving=false");
        rig.start();
    }

    @AfterAll
    static void stop() {
        rig.close();
    }

    @Test
    void bothJarsStartAndReachThePrinter() throws Exception {
        AgentLocalTest.awaitEvent(AgentServiceStarter.EVENTS, "status 1: [0, 0, 0");
        AgentLocalTest.awaitEvent(DkktAgentStarter.EVENTS, "status 1: [0, 0, 0");
        // A refused connection throws a ConnectException, which is an IOException.
        assertThrows(IOException.class, () -> new Socket("localhost", agentPort).close(),
                "no agent over TCP while the agent service runs here");
    }
}
