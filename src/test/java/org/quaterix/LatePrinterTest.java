/*
 * Checks that the program, started while the configured printer port does not exist yet, keeps
 * waiting and serves the POS once the port appears. Main runs in a daemon thread, and the socat
 * pair and printer stub for "printer" are created three seconds later. The test then waits up to
 * 20 seconds for Main to return before sending command "00".
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PosStub;
import stubs.PrinterStub;

class LatePrinterTest {

    @Test
    void printerWhosePortAppearsAfterTheStartAnswersThePos(@TempDir Path home) throws Exception {
        try (ProxyRig rig = new ProxyRig(home)) {
            rig.config("physical_port=" + home.resolve("printer"), "physical_port2=",
                    "virtual_port=" + rig.pair("pos"), "start_agent=false", "use_dns_resolving=false");
            Thread main = new Thread(() -> new Main(home.toString()));
            main.setDaemon(true);
            main.start();
            Thread.sleep(3000);
            rig.pair("printer");
            rig.printer = new PrinterStub(rig.stubEnd("printer"), ProxyRig.SERIAL_NUMBER);
            rig.printer.start();
            main.join(20_000);
            PosStub pos = PosStub.serial(rig.stubEnd("pos"));
            assertEquals(List.of("0", "0", "0"), SerialProxyTest.answer(pos.request("00"), "00"));
            pos.close();
        }
    }
}
