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
import stubs.PrinterStub;

/**
 * AgentService.jar in the home dir and DkktAgent.jar in dkkt_lib_path, started from their manifests.
 */
class AgentJarsTest {

    @TempDir
    static Path home;
    static ProxyRig rig;
    static PrinterStub printer;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home);
        Path dkktDir = Files.createDirectory(home.resolve("dkkt"));
        ProxyRig.jar(home.resolve("AgentService.jar"), AgentServiceStarter.class);
        ProxyRig.jar(dkktDir.resolve("DkktAgent.jar"), DkktAgentStarter.class);
        agentPort = ProxyRig.freePort();
        rig.config("physical_port=" + rig.pair("printer"), "physical_port2=", "virtual_port=" + rig.pair("pos"),
                "start_agent=true", "dkkt_lib_path=" + dkktDir, "agent_data_port=" + agentPort,
                "use_dns_resolving=false");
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
    void bothJarsStartAndReachThePrinter() throws Exception {
        AgentLocalTest.awaitEvent(AgentServiceStarter.EVENTS, "status 1: [0, 0, 0");
        AgentLocalTest.awaitEvent(DkktAgentStarter.EVENTS, "status 1: [0, 0, 0");
        assertThrows(IOException.class, () -> new Socket("localhost", agentPort).close(),
                "no agent over TCP while the agent service runs here");
    }
}
