package org.quaterix;

public class SystemInfo {

    private final String osName = System.getProperty("os.name");
    private final String osVersion = System.getProperty("os.version");

    public boolean isLinux() {
        return osName.toLowerCase().contains("linux");
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
