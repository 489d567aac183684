package org.quaterix.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide objects by name.
 */
public class ContextStore {

    private static final ContextStore INSTANCE = new ContextStore();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private ContextStore() {
    }

    public static ContextStore getInstance() {
        return INSTANCE;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
