package org.quaterix;

import java.util.function.Function;

/**
 * A setting the proxy computes and writes: the device's value, the related value it is computed
 * from (null for none), and the computed current value, valid only when the result is not null.
 */
public class WritableSetting {

    private final SettingValue kktValue;
    private final SettingValue currentValue;
    private final SettingValue kktRelatedValue;
    private final Function<String, String> compute;
    private volatile String valueToWrite;
    private volatile long lastComputedTime;

    public WritableSetting(int index, int packetId, SettingValue kktRelatedValue, Function<String, String> compute) {
        this.kktValue = new SettingValue(index, packetId);
        this.currentValue = new SettingValue(index, packetId);
        this.kktRelatedValue = kktRelatedValue;
        this.compute = compute;
    }

    public SettingValue getKktValue() {
        return kktValue;
    }

    public SettingValue getCurrentValue() {
        return currentValue;
    }

    public SettingValue getKktRelatedValue() {
        return kktRelatedValue;
    }

    public void computeValue() {
        String value = compute.apply(kktRelatedValue == null ? null : kktRelatedValue.getValue());
        currentValue.setValue(value);
        currentValue.setValid(value != null);
        lastComputedTime = System.currentTimeMillis();
    }

    public String getValueToWrite() {
        return valueToWrite;
    }

    public void setValueToWrite(String valueToWrite) {
        this.valueToWrite = valueToWrite;
    }

    public long getLastComputedTime() {
        return lastComputedTime;
    }

    public void invalidateAll() {
        kktValue.setValid(false);
        currentValue.setValid(false);
        if (kktRelatedValue != null) {
            kktRelatedValue.setValid(false);
        }
    }

    @Override
    public String toString() {
        return "device " + kktValue + ", current " + currentValue + ", related " + kktRelatedValue;
    }
}
