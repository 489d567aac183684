/*
 * Hands out one cooldown Mode per device address, created on first request and cached by IP, then
 * port, with a timeout and counter taken from the config. It also holds a single FnExclusiveMode
 * built over the internal KKT command queue. Devices behind one proxy thus get separate Mode
 * objects, while repeated lookups for the same ip and port return the same instance.
 */
package org.quaterix;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.config.ProxyConfig;

/**
 * Класс исользуется для возможности изоляции переключения режимов для касс, подключенных к одному прокси.
 * Контролирует переключение режима кулдауна для касс.
 * */
public class ModeManager {

    private final SettingsManager settings;

    /**
     * Outer key is the IP, inner key the port; both levels are concurrent maps, so the fast read
     * in getCoolDownMode needs no lock.
     */
    private final Map<String, Map<Integer, Mode>> coolDownModes = new ConcurrentHashMap<>();
    private final ReentrantLock coolDownModeLock = new ReentrantLock();
    private final long coolDownModeTimeout;
    private final int coolDownModeCounter;
    private final FnExclusiveMode fnExclusiveMode;


    public ModeManager(final ProxyConfig proxyConfig,
                       final SettingsManager settings,
                       final InternalKktCommandQueue internalKktCommandQueue) {
        // A null config falls back to the ProxyConfig defaults for both cooldown values.
        coolDownModeTimeout = proxyConfig != null
                ? proxyConfig.getCoolDownModeTimeout()
                : ProxyConfig.DEFAULT_COOL_DOWN_MODE_TIMEOUT;
        coolDownModeCounter = proxyConfig != null
                ? proxyConfig.getCoolDownModeCounter()
                : ProxyConfig.DEFAULT_COOL_DOWN_MODE_COUNTER;
        this.settings = settings;
        this.fnExclusiveMode = new FnExclusiveMode(
                internalKktCommandQueue,
                Duration.ofSeconds(10),
                Duration.ofSeconds(5),
                Duration.ofMillis(500)
        );
    }

    /** Возвращает режим кулдауна для конкретного устройства. */
    public Mode getCoolDownMode(String ip, int port) {
        // Lock-free fast path; an unknown IP yields an empty map and so a null Mode.
        Mode mode = coolDownModes.getOrDefault(ip, Collections.emptyMap()).get(port);
        if (mode != null) {
            return mode;
        }
        coolDownModeLock.lock();
        try {
            // Checked again under the lock so two threads racing on a new address share one Mode
            // instead of each creating and storing its own; the new Mode is named "ip:port".
            Mode modeAgain = coolDownModes.getOrDefault(ip, Collections.emptyMap()).get(port);
            if (modeAgain != null) {
                return modeAgain;
            } else {
                Mode newMode = new Mode(ip + ":" + port, coolDownModeTimeout, coolDownModeCounter);
                coolDownModes.computeIfAbsent(ip, s -> new ConcurrentHashMap<>())
                        .put(port, newMode);
                return newMode;
            }
        } finally {
            coolDownModeLock.unlock();
        }
    }

    public FnExclusiveMode fnExclusiveMode() {
        return fnExclusiveMode;
    }
}
