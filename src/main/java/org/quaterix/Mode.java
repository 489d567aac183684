package org.quaterix;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.time.Timer;

/**
 * The cool-down of one destination: once counter exchanges in a row have failed, it is on for
 * timeoutSeconds.
 */
public class Mode {

    private static final Logger log = LoggerFactory.getLogger(Mode.class);

    private final String modeName;
    private final int counter;
    private final Timer timer;
    private final AtomicInteger failures = new AtomicInteger();
    private volatile boolean enabled;

    public Mode(String modeName, long timeoutSeconds, int counter) {
        this.modeName = modeName;
        this.counter = counter;
        this.timer = Timer.expired(Duration.ofSeconds(timeoutSeconds));
    }

    public String getModeName() {
        return modeName;
    }

    public boolean isNotExpired() {
        return enabled && timer.isNotExpired();
    }

    /**
     * Counts a failed exchange; the counter-th one turns the mode on and starts the count anew.
     */
    public void tryToEnable() {
        if (failures.incrementAndGet() >= counter) {
            failures.set(0);
            enabled = true;
            timer.restart();
            log.debug("Cool down mode on for {}", modeName);
        }
    }

    public void disable() {
        failures.set(0);
        if (enabled) {
            enabled = false;
            log.debug("Cool down mode off for {}", modeName);
        }
    }
}
