package org.quaterix.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads string values under HKEY_LOCAL_MACHINE on Windows through "reg query".
 */
public class WinRegistry {

    /**
     * @return the value's data, or null when the value is absent or can't be read
     */
    public static String readString(String key, String valueName) {
        try {
            Process process = new ProcessBuilder("reg", "query", "HKLM\\" + key, "/v", valueName)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // "    StartAgent    REG_SZ    C:\path\StartAgent.cmd"
                    int typeIndex = line.indexOf("REG_SZ");
                    if (line.trim().startsWith(valueName) && typeIndex >= 0) {
                        return line.substring(typeIndex + "REG_SZ".length()).trim();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
