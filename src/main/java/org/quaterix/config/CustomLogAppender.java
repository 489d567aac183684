package org.quaterix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.helpers.LogLog;

public class CustomLogAppender {

    /**
     * A daily rolling file appender that keeps at most maxBackupIndex rolled files and, with
     * createZipArchive on, zips each rolled file. Rolled files are "name.date" (or
     * "name.date.zip"); the date pattern sorts by name, so the oldest come first.
     */
    public static class CustomDailyRollingFileAppender extends DailyRollingFileAppender {

        private int maxBackupIndex = 1;
        private boolean createZipArchive = false;

        public void setMaxBackupIndex(int maxBackupIndex) {
            this.maxBackupIndex = maxBackupIndex;
        }

        public void setCreateZipArchive(boolean createZipArchive) {
            this.createZipArchive = createZipArchive;
        }

        /**
         * Called on activation and after every roll over, which reopens the log file.
         */
        @Override
        public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
                throws IOException {
            super.setFile(fileName, append, bufferedIO, bufferSize);
            cleanUp(new File(fileName));
        }

        private void cleanUp(File logFile) {
            File dir = logFile.getAbsoluteFile().getParentFile();
            String prefix = logFile.getName() + ".";
            if (createZipArchive) {
                File[] plain = dir.listFiles((d, name) -> name.startsWith(prefix) && !name.endsWith(".zip"));
                for (File file : plain == null ? new File[0] : plain) {
                    zip(file);
                }
            }
            File[] rolled = dir.listFiles((d, name) -> name.startsWith(prefix));
            if (rolled == null || rolled.length <= maxBackupIndex) {
                return;
            }
            Arrays.sort(rolled);
            for (int i = 0; i < rolled.length - maxBackupIndex; i++) {
                if (!rolled[i].delete()) {
                    LogLog.warn("Unable to delete " + rolled[i]);
                }
            }
        }

        private void zip(File file) {
            File zipFile = new File(file.getPath() + ".zip");
            try (InputStream in = new FileInputStream(file);
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
                out.putNextEntry(new ZipEntry(file.getName()));
                in.transferTo(out);
                out.closeEntry();
            } catch (IOException e) {
                LogLog.warn("Unable to zip " + file, e);
                return;
            }
            if (!file.delete()) {
                LogLog.warn("Unable to delete " + file);
            }
        }
    }
}
