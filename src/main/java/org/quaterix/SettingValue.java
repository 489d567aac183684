package org.quaterix;

/**
 * One device setting: its index, the packet id of its requests, and the value last read.
 */
public class SettingValue {

    private final int index;
    private final int packetId;
    private volatile boolean valid;
    private volatile boolean supported = true;
    private volatile String value;
    private volatile long lastValidTime;

    public SettingValue(int index, int packetId) {
        this.index = index;
        this.packetId = packetId;
    }

    public int getIndex() {
        return index;
    }

    public int getPacketId() {
        return packetId;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Becoming valid stamps the time.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        if (valid) {
            lastValidTime = System.currentTimeMillis();
        }
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getLastValidTime() {
        return lastValidTime;
    }

    @Override
    public String toString() {
        return "#" + index + "=" + value + (valid ? "" : " (invalid)") + (supported ? "" : " (unsupported)");
    }
}
