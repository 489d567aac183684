/*
 * Checks how CustomDailyRollingFileAppender prunes and zips rolled log files already present in
 * its directory. Each test writes files named like daily rolls, activates an appender keeping two
 * backups and compares what remains.
 */
package org.quaterix.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;

class CustomLogAppenderTest {

    private static String[] rolledFiles(Path dir) {
        // Lists everything but the active log; plain sorting matches day order because the date
        // suffix is zero-padded, year first.
        String[] names = dir.toFile().list((d, name) -> !name.equals("quateRix.log"));
        Arrays.sort(names);
        return names;
    }

    private static void activate(Path dir, int maxBackupIndex, boolean zip) {
        CustomDailyRollingFileAppender appender = new CustomDailyRollingFileAppender();
        appender.setFile(new File(dir.toFile(), "quateRix.log").getPath());
        appender.setLayout(new PatternLayout("%m%n"));
        appender.setDatePattern("'.'yyyy-MM-dd");
        appender.setMaxBackupIndex(maxBackupIndex);
        appender.setCreateZipArchive(zip);
        // activateOptions and close are the only calls before the check, so pruning and zipping
        // happen during them.
        appender.activateOptions();
        appender.close();
    }

    @Test
    void keepsTheNewestRolledFilesAndZipsThem(@TempDir Path dir) throws Exception {
        for (int day = 1; day <= 4; day++) {
            Files.writeString(dir.resolve("quateRix.log.2026-12-0" + day), "day " + day);
        }
        activate(dir, 2, true);
        // Of four rolled files the two newest remain, each as a zip holding one entry with the
        // plain file's name and content.
        assertArrayEquals(new String[]{"quateRix.log.2026-12-03.zip", "quateRix.log.2026-12-04.zip"}, rolledFiles(dir));
        try (ZipFile zip = new ZipFile(dir.resolve("quateRix.log.2026-12-04.zip").toFile())) {
            assertEquals("day 4", new String(zip.getInputStream(zip.getEntry("quateRix.log.2026-12-04")).readAllBytes()));
        }
    }

    @Test
    void withoutZipTheRolledFilesStayPlain(@TempDir Path dir) throws Exception {
        for (int day = 1; day <= 3; day++) {
            Files.writeString(dir.resolve("quateRix.log.2026-12-0" + day), "day " + day);
        }
        activate(dir, 2, false);
        // Without zipping, of three files the two newest stay as they are.
        assertArrayEquals(new String[]{"quateRix.log.2026-12-02", "quateRix.log.2026-12-03"}, rolledFiles(dir));
    }
}
