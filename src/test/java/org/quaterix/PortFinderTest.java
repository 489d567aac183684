/*
 * Starts the program once for the class with physical_port pointing at a path that does not exist,
 * so the printer can only be reached through the port search. The test checks which port printer
 * 1's model ended up with and that command "00" from the POS is answered.
 */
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
 * With fr_serial_number and fast_start=false the printer's port is found among the serial ports:
 * the stand-in sits behind a socat link named like a USB serial port (needs root).
 */
class PortFinderTest {

    static final String FOUND_PORT = "/dev/ttyUSB7";

    @TempDir
    static Path home;
    static ProxyRig rig;

    @BeforeAll
    static void start() throws Exception {
        rig = new ProxyRig(home);
        rig.pair("printer", FOUND_PORT);
        rig.config("physical_port=" + home.resolve("nothing"), "physical_port2=", "virtual_port=" + rig.pair("pos"),
                "fr_serial_number=0491000077", "fast_start=false", "start_agent=false", "use_dns_resolving=false");
        // The stub's serial number must equal fr_serial_number, since that is what the search
        // matches the printer by.
        rig.printer = new PrinterStub(rig.stubEnd("printer"), "0491000077");
        rig.start();
    }

    @AfterAll
    static void stop() {
        rig.close();
    }

    @Test
    void printerIsFoundBySerialNumberAndServed() throws Exception {
        assertEquals(FOUND_PORT, ProxyRig.model(1).getPhysicalConnector().getPortName());
        PosStub pos = PosStub.serial(rig.stubEnd("pos"));
        assertEquals(List.of("0", "0", "0"), Frames.fields(pos.request("00")));
        pos.close();
    }
}
