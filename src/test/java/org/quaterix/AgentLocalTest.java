/*
 * Starts one printer with start_agent=local and checks through the agents' event queues that both
 * agents reach the printer and hear about a document closed by the POS. Events taken from a queue
 * are gone, so the awaits must follow the order in which each agent emits them.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.agent.AgentServiceStarter;
import ru.vallera.dkkt.DkktAgentStarter;
import stubs.PosStub;

/**
 * start_agent=local: the agent service and the DKKT agent from the class path, as Main starts them.
 */
class AgentLocalTest {

    @TempDir
    static Path home;
    static ProxyRig rig;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home).onePrinter("start_agent=local", "use_dns_resolving=false", "log_level=DEBUG");
        rig.start();
    }

    @AfterAll
    static void stop() {
        rig.close();
    }

    /**
     * Each poll waits up to 10 s and events that don't match are dropped. The wait therefore lasts
     * as long as events keep arriving within 10 s of each other, and it fails only after 10 s with
     * no event at all.
     */
    static void awaitEvent(BlockingQueue<String> events, String prefix) throws InterruptedException {
        for (String event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
            if (event.startsWith(prefix)) {
                return;
            }
        }
        throw new AssertionError("no event " + prefix);
    }

    @Test
    void agentsAskThePrinterAndHearOfTheClosedDocument() throws Exception {
        awaitEvent(AgentServiceStarter.EVENTS, "status 1: [0, 0, 0");
        awaitEvent(DkktAgentStarter.EVENTS, "status 1: [0, 0, 0");
        // Exactly two "00" commands, one status request from each agent.
        assertEquals(2, rig.printer.commandCount("00"), "the agents' requests reached the printer");

        PosStub pos = PosStub.serial(rig.stubEnd("pos"));
        // A "30" command and then "31" with "0"; "31" is the document close that counts as
        // changing counters and cash info, which the events below wait for.
        pos.request("30", "2", "1");
        pos.request("31", "0");
        pos.close();
        awaitEvent(AgentServiceStarter.EVENTS, "counters 1");
        awaitEvent(AgentServiceStarter.EVENTS, "cash 1");
        awaitEvent(DkktAgentStarter.EVENTS, "command 1: 31 [0] -> [1");
        // Checks that the DKKT agent writes its log under the home's logs folder.
        assertTrue(Files.exists(home.resolve("logs").resolve("dkktAgent.log")));
    }
}
