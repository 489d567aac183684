package org.quaterix.tcp;

/**
 * A resolved IP (null for a failed lookup) and the time in milliseconds until which it is valid.
 */
public class HostResolutionResult {

    private final String ip;
    private final long expiryTime;

    public HostResolutionResult(String ip, long expiryTime) {
        this.ip = ip;
        this.expiryTime = expiryTime;
    }

    public String getIp() {
        return ip;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
