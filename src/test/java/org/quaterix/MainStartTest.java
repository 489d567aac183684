/*
 * Starts Main in an empty home directory with no printer present and checks what the first start
 * leaves behind. It expects a log holding the version line, a thread still alive because it waits
 * for the printer, and a QuateRix.ini filled with defaults that ProxyConfig reads back.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaterix.config.ProxyConfig;

class MainStartTest {

    @Test
    void firstStartWritesDefaultsAndLogAndWaitsForThePrinter(@TempDir Path home) throws Exception {
        Thread main = new Thread(() -> new Main(home.toString()));
        main.setDaemon(true);
        main.start();
        Path log = home.resolve("logs").resolve("quateRix.log");
        // Polls up to 100 times at 100 ms, about 10 seconds; the existence check comes first
        // because readString throws on a missing file.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("version")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("QuateRix version : " + Version.getVersion()));
        assertTrue(main.isAlive(), "waits for the printer");

        ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");
        assertEquals("/dev/ttyUSB0", config.getPhysicalPortPrinter1());
        assertEquals("/dev/ttyS90", config.getVirtualPortPrinter1());
        assertEquals(ProxyConfig.DEFAULT_MAX_DAY_INDEX, config.getMaxDayIndex());
        assertEquals(org.apache.log4j.Level.ERROR, config.getLogLevel());
        assertTrue(config.isStartAgent());
        assertEquals("/dev/ttyS90", new ProxyConfig(null).getVirtualPortPrinter1());
        main.interrupt();
    }
}
