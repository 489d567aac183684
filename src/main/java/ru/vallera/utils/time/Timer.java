package ru.vallera.utils.time;

import java.time.Duration;

/**
 * A timeout measured with System.nanoTime(). A timer made by expired() is expired until its first
 * restart(); one made by of() starts now.
 */
public class Timer {

    private final Duration timeout;
    /**
     * System.nanoTime() of the last (re)start, 0 before the first.
     */
    private volatile long startNanos;

    private Timer(Duration timeout, long startNanos) {
        this.timeout = timeout;
        this.startNanos = startNanos;
    }

    public static Timer of(Duration timeout) {
        return new Timer(timeout, System.nanoTime());
    }

    public static Timer expired(Duration timeout) {
        return new Timer(timeout, 0);
    }

    public void restart() {
        startNanos = System.nanoTime();
    }

    public boolean isExpired() {
        long start = startNanos;
        return start == 0 || System.nanoTime() - start >= timeout.toNanos();
    }

    public boolean isNotExpired() {
        return !isExpired();
    }

    /**
     * Time since the last (re)start.
     */
    public Duration getElapsed() {
        return Duration.ofNanos(System.nanoTime() - startNanos);
    }

    /**
     * The System.nanoTime() of the last (re)start, 0 before the first.
     */
    public long getElapsedNanos() {
        return startNanos;
    }
}
