package org.quaterix.config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Finds the printer's USB serial port on Linux from sysfs.
 */
public class LinuxConnectorChecker {

    private static final String FTDI_VENDOR_ID = "0403";

    /**
     * @return the /dev path of the first USB serial port with FTDI's vendor id, or "" when none
     */
    public static String chekPiritLinuxConnection() {
        File[] ttys = new File("/sys/class/tty").listFiles();
        if (ttys == null) {
            return "";
        }
        Arrays.sort(ttys);
        for (File tty : ttys) {
            try {
                // the tty's device is a USB interface; the USB device above it holds idVendor
                File device = new File(tty, "device").getCanonicalFile();
                for (File dir = device; dir != null; dir = dir.getParentFile()) {
                    File vendor = new File(dir, "idVendor");
                    if (vendor.exists()) {
                        if (FTDI_VENDOR_ID.equals(new String(Files.readAllBytes(vendor.toPath())).trim())) {
                            return "/dev/" + tty.getName();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // a tty without a device
            }
        }
        return "";
    }
}
